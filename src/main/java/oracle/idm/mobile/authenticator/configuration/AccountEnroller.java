/*
 * Builds an authenticator account from a parsed configuration and saves it to the app's account
 * database. An MFAConfiguration yields an MFAAccount and an OAMConfiguration yields an OAMAccount,
 * and both then get the same OTP key parameters. An OAM account without a name is returned without
 * being saved. An account whose name and service name are already stored goes to a
 * duplicate-account screen instead of being saved.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.ui.DuplicateAccountDialogActivity;
import oracle.idm.mobile.crypto.CryptoScheme;

public class AccountEnroller {

    private AccountConfiguration configuration;
    private Context context;
    private static final String TAG = AccountEnroller.class.getSimpleName();

    public AccountEnroller(AccountConfiguration configuration, Context context){
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * Perform Offline Enrollment.
     *
     * @return the enrolled account, or null if the account already exists.
     * @throws OMMobileSecurityException
     */
    public UserAccount performOfflineEnrollment() throws OMMobileSecurityException {

        Log.v(TAG, "performOfflineEnrollment");
        UserAccount account = null;
        if (configuration instanceof MFAConfiguration) {
            account = new MFAAccount();
            MFAConfiguration mfaConfiguration = (MFAConfiguration) configuration;
            // valueOf needs the service type to match an enum constant name exactly, or it throws
            // IllegalArgumentException; a missing service type leaves the type null.
            OMAConstants.EnrollmentType type = (mfaConfiguration.getServiceType() != null) ? OMAConstants.EnrollmentType.valueOf(mfaConfiguration.getServiceType()) : null;
            ((MFAAccount) account).initialize(null, mfaConfiguration.getDeviceId(), mfaConfiguration.getName(),
                    mfaConfiguration.getIssuer(), mfaConfiguration.getServiceName(), type, mfaConfiguration.getRequestSigningAlgorithm());
        } else if (configuration instanceof OAMConfiguration) {
            account = new OAMAccount();
            if (configuration.getServiceName() == null) {
                // The default is written back into the shared configuration object, so the caller
                // sees it after this call and the duplicate check below uses it.
                configuration.setServiceName("Acme");
            }
            ((OAMAccount) account).setNames(configuration.getName(), configuration.getServiceName());
        }
        if (account != null) {
            CryptoScheme cryptoScheme = (configuration.getHashingAlgorithm() != null ? CryptoScheme.getCryptoScheme(configuration.getHashingAlgorithm()) : null);
            account.setKeyParameters(configuration.getOtpDuration(), configuration.getSharedSecret(), configuration.getOtpLength(), cryptoScheme, configuration.getSharedSecretEncoding());
        }
        // A nameless OAM account skips both the duplicate check and the database, so the caller
        // gets an account that is not stored.
        if (configuration instanceof OAMConfiguration && configuration.getName() == null) {
            return account;
        }
        // Add to account list.
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        if (accountDb.accountExists(account.getName(), account.getServiceName())) {
            Intent duplicateDialogIntent = new Intent(context, DuplicateAccountDialogActivity.class);
            // This flag is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context requires a new task.
            duplicateDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            duplicateDialogIntent.putExtra(OMAConstants.accountKey, account);
            context.startActivity(duplicateDialogIntent);
            // Null tells the caller that nothing was saved; the existing record is left untouched.
            return null;
        }
        accountDb.createAccount(account);
        return account;
    }

}
