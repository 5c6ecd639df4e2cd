/*
 * Checked exception with no fields or message; its type alone signals the condition.
 */
package oracle.idm.mobile.authenticator.account;

public class AccountDeletedException extends Exception {
}
