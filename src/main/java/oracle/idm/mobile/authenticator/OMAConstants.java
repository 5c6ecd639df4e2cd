/*
 * Holds shared preference and intent keys, enums for enrollment, notification, scenario and UI
 * states, HTTP header names and the hash scheme used across the authenticator.
 */
package oracle.idm.mobile.authenticator;

import oracle.idm.mobile.crypto.CryptoScheme;

/**
 * OMAConstants holds constants for this application.
 */
public class OMAConstants {

    public static String iconKey = "mfa_icon";
    public static String accountKey = "account";
    public static  String deviceKey = "device";
    public static  String accountAddedKey = "accountAdded";
    public static  String eulaStatusKey = "eula_status";

    public enum EnrollmentStatus {
        INITIATED,
        ENROLLED,
        BLOCKED,
        DISABLED
    }

    public enum EnrollmentType {
        TOTP,
        PUSH,
        TOTPAndPUSH
    }

    public enum NotificationStatus {
        PENDING,
        ACCEPTED,
        REJECTED,
        EXPIRED
    }

    public enum AuthScenario {
        ENROLLMENT,
        LOGIN
    }

    public enum EULAStatus {
        ACCEPTED,
        DENIED
    }

    public enum OtpViewType {
        GRID,
        LIST
    }

    public enum RetryErrorType {
        GCM, SERVER
    }

    /**
     * Header names used by MFAUtility: the signature header carries the signed value and the
     * domain header the identity domain or issuer.
     */
    public static class HttpHeaders {
         public static String domainNameHeader = "X-RESOURCE-IDENTITY-DOMAIN-NAME";
         public static String authorizationHeader = "Authorization";
        public static String signatureHeader = "Content-Signature";
        public static String acceptHeader = "Accept";
    }

    /**
     * Unlike the other fields, this one is final and cannot be reassigned at runtime.
     */
    public static final CryptoScheme hashScheme = CryptoScheme.SHA1;

}
