/*
 * Account type that stores an encryption key and IV as strings plus two endpoint URLs, on top of
 * the shared UserAccount fields. configure sets these together with the synced flag. setNames
 * fills the user name and service name and copies the service name into issuer.
 */
package oracle.idm.mobile.authenticator.account;

public class OAMAccount extends UserAccount {

    private static final long serialVersionUID = 6200951149761454570L;

    private String challengeAnswerEndpoint;
    private String encryptionIv;
    private String encryptionKey;
    private String pushPreferencesEndpoint;

    public String getChallengeAnswerEndpoint() {
        return challengeAnswerEndpoint;
    }

    public String getEncryptionIv() {
        return encryptionIv;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getPushPreferencesEndpoint() {
        return pushPreferencesEndpoint;
    }

    public void configure(String encryptionKey, String encryptionIv,
                          String pushPreferencesEndpoint,
                          String challengeAnswerEndpoint,
                          boolean syncedWithServer) {
        this.encryptionKey = encryptionKey;
        this.encryptionIv = encryptionIv;
        this.pushPreferencesEndpoint = pushPreferencesEndpoint;
        this.challengeAnswerEndpoint = challengeAnswerEndpoint;
        this.syncedWithServer = syncedWithServer;
    }

    public void setNames(String userName, String serviceName) {
        this.userName = userName;
        this.serviceName = serviceName;
        // The issuer mirrors the service name, so UserAccount.compareTo, which calls equals on
        // both, sees a non-null issuer whenever a non-null service name was given here.
        this.issuer = serviceName;
    }

    public void setPushPreferencesEndpoint(String pushPreferencesEndpoint) {
        this.pushPreferencesEndpoint = pushPreferencesEndpoint;
    }

}
