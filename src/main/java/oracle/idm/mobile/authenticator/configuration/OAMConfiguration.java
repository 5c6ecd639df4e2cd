/*
 * Holds the settings of an OAM account: the authentication types for the shared-secret and
 * notification flows, the service, push-preference and challenge-answer endpoints, the client and
 * sender ids, the scope, and which setting type applies. It keeps its own loginUrl and serviceName
 * fields and overrides the matching base accessors to use them. The nested OAMSettingType enum
 * maps display strings such as "SharedSecret" to constants. The constructor seeds the inherited
 * service type from one of those constants. toString builds a one-line, comma-separated summary of
 * these fields.
 */
package oracle.idm.mobile.authenticator.configuration;

import java.util.Set;

import oracle.idm.mobile.OMMobileSecurityService.AuthServerType;

public class OAMConfiguration extends AccountConfiguration {
    private static final long serialVersionUID = 1243823903230949071L;
    /**
     * Starts as HTTPBasicAuth, whereas notificationAuthType starts as null until it is set.
     */
    private AuthServerType ssAuthType = AuthServerType.HTTPBasicAuth;
    private AuthServerType notificationAuthType;
    private String pushPreferencesEndpoint;
    private String challengeAnswerEndpoint;
    private String serviceEndpoint;
    private String clientId;
    private String loginUrl;
    private String senderId;
    private OAMSettingType settingType;
    /**
     * Kept apart from the base class service name field and has the same "Oracle" default; the
     * overrides below read and write this field instead of the base one.
     */
    private String serviceName = "Oracle";
    private Set<String> scope;

    public OAMConfiguration() {
        // Sets the inherited service type to the constant name "SHAREDSECRET", because the enum
        // does not override toString; it does not use the display value "SharedSecret".
        // settingType itself stays null until setSettingType is called.
        mServiceType = OAMSettingType.SHAREDSECRET.toString();
    }

    public AuthServerType getNotificationAuthType() {
        return notificationAuthType;
    }

    public String getPushPreferencesEndpoint() {
        return pushPreferencesEndpoint;
    }

    public AuthServerType getSsAuthType() {
        return this.ssAuthType;
    }

    public Set<String> getScope() {
        return scope;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public OAMSettingType getSettingType() {
        return settingType;
    }

    public void setChallengeAnswerEndpoint(String challengeAnswerEndpoint) {
        this.challengeAnswerEndpoint = challengeAnswerEndpoint;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setNotificationAuthType(AuthServerType notificationAuthType) {
        this.notificationAuthType = notificationAuthType;
    }

    public void setPushPreferencesEndpoint(String pushPreferencesEndpoint) {
        this.pushPreferencesEndpoint = pushPreferencesEndpoint;
    }

    public void setSsAuthType(AuthServerType ssAuthType) {
        this.ssAuthType = ssAuthType;
    }

    public void setScope(Set<String> scope) {
        this.scope = scope;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setSettingType(OAMSettingType settingType) {
        this.settingType = settingType;
    }

    /**
     * These overrides pair with the fields above, so a login URL set on an OAMConfiguration is
     * stored and returned here and never in the base class mLoginURL.
     */
    @Override
    public String getLoginUrl() {
        return loginUrl;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {

        // Auth and setting types that are null are left out of the summary entirely, while null
        // strings and a null scope are appended as "null". For example, with only the defaults the
        // output begins "serviceName: Oracle, shared secret authType: " followed by
        // ssAuthType.getValue().
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("serviceName: " + serviceName);
        if (ssAuthType != null) {
            stringBuilder.append(", shared secret authType: " + ssAuthType.getValue());
        }
        if (notificationAuthType != null) {
            stringBuilder.append(", notification authType: " + notificationAuthType.getValue());
        }
        stringBuilder.append(", loginUrl: " + loginUrl);

        if (settingType != null) {
            stringBuilder.append(", settingType: " + settingType.getValue());
        }
        // scope is appended through Set.toString, so the order of its elements follows whatever
        // set implementation was passed to setScope.
        stringBuilder.append(", clientId: " + clientId)
                .append(", serviceEndpoint: " + serviceEndpoint).append(", scope: " + scope)
                .append(", pushPrefsEndpoint: " + pushPreferencesEndpoint)
                .append(", challengeAnswerEndpoint: " + challengeAnswerEndpoint)
                .append(", senderId: " + senderId);
        return stringBuilder.toString();
    }

    public String getChallengeAnswerEndpoint() {
        return challengeAnswerEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public enum OAMSettingType {
        SHAREDSECRET("SharedSecret"),
        NOTIFICATION("Notification"),
        BOTH("Both");
        private String value;

        OAMSettingType(String value) {
            this.value = value;
        }

        /**
         * Matches on the display value, ignoring case, so "sharedsecret" and "SHAREDSECRET" both
         * give SHAREDSECRET and "Notification" gives NOTIFICATION. A null or unmatched name
         * returns null rather than throwing, unlike Enum.valueOf.
         */
        public static OAMSettingType valueOfSettingType(String name) {
            for (OAMSettingType type : values()) {
                if (type.value.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

        public String getValue() {
            return this.value;
        }
    }
}
