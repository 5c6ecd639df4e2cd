/*
 * Serializable base for authenticator accounts. It holds identity fields (user name, service name,
 * issuer) and OTP settings that default to validity 30, length 6, "TOTP", "BASE32" encoding and
 * the OMAConstants hash scheme. Several setters ignore zero, null or empty input so those defaults
 * survive. compareTo works as an equality test, returning 0 only when user name, issuer, service
 * name, key and policy all match. userNameComparator provides sorting by user name.
 */
package oracle.idm.mobile.authenticator.account;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;

import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.crypto.CryptoScheme;

public class UserAccount implements Serializable, Comparable {

    private static final long serialVersionUID = -84703385666781390L;

    // Order by username by default
    public static Comparator<UserAccount> userNameComparator = new Comparator<UserAccount>() {
        @Override
        public int compare(UserAccount lhs, UserAccount rhs) {
            return lhs.userName.compareTo(rhs.userName);
        }
    };
    /**
     * These defaults remain until setKeyParameters or the guarded setters replace them with
     * non-zero or non-null values.
     */
    protected long otpValidity = 30L;
    protected int otpLength = 6;
    protected String otpAlgorithm = "TOTP";
    protected CryptoScheme hashingAlgorithm = OMAConstants.hashScheme;
    protected String secretKeyEncoding = "BASE32";
    /**
     * Username of the account
     */
    protected String userName;
    protected String serviceName;
    protected OMAConstants.EnrollmentType enrollmentType;
    protected String key;
    protected String otp;
    protected String loginUrl;
    private long currentOtpValidity;
    /**
     * Starts as OMAConstants.iconKey until setIconName replaces it.
     */
    private String iconName = OMAConstants.iconKey;
    private String policyJson;
    private String senderId;
    protected boolean syncedWithServer;
    protected boolean isManuallyAdded;
    protected long lastKeyUpdateTimestamp;
    protected String issuer;
    protected int ordinalPosition;

    public void setCurrentOtpValidity(long validity) {
        this.currentOtpValidity = validity;
    }

    public void setEnrollmentType(OMAConstants.EnrollmentType enrollmentType) {
        this.enrollmentType = enrollmentType;
    }

    public void setHashingAlgorithm(CryptoScheme hashingAlgorithm) {
        // A null argument keeps the current scheme, which is initially OMAConstants.hashScheme.
        if (hashingAlgorithm != null) {
            this.hashingAlgorithm = hashingAlgorithm;
        }
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastKeyUpdateTimestamp(long lastKeyUpdateTimestamp) {
        this.lastKeyUpdateTimestamp = lastKeyUpdateTimestamp;
    }

    public void setManuallyAdded(boolean isManuallyAdded) {
        this.isManuallyAdded = isManuallyAdded;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The key is assigned directly, even when null, while the other values go through guarded
     * setters. For example, otpValidity 0 with otpLength 8 leaves validity at 30 and sets length
     * to 8.
     */
    public void setKeyParameters(long otpValidity, String encodedKey, int otpLength,
                                 CryptoScheme hashingAlgorithm, String secretKeyEncoding) {
        this.key = encodedKey;
        this.setOtpValidity(otpValidity);
        this.setOtpLength(otpLength);
        this.setHashingAlgorithm(hashingAlgorithm);
        this.setSecretKeyEncoding(secretKeyEncoding);
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setOtpLength(int otpLength) {
        // Zero means "not supplied" and keeps the current length; negative values are stored as
        // given.
        if (otpLength != 0) {
            this.otpLength = otpLength;
        }
    }

    public void setOtpValidity(long otpValidity) {
        if (otpValidity != 0) {
            this.otpValidity = otpValidity;
        }
    }


    public void setPolicyJson(String policyJson) {
        this.policyJson = policyJson;
    }

    public void setSecretKeyEncoding(String secretKeyEncoding) {
        if (secretKeyEncoding != null) {
            this.secretKeyEncoding = secretKeyEncoding;
        }
    }

    public void setSenderId(String senderId) {
        // Rejects null, the empty string and the literal text "null" in any letter case, such as
        // "NULL"; in those cases the previous sender id is kept.
        if (!TextUtils.isEmpty(senderId) && !senderId.equalsIgnoreCase("null")) {
            this.senderId = senderId;
        }
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSyncedWithServer(boolean syncedWithServer) {
        this.syncedWithServer = syncedWithServer;
    }

    /**
     * Null and empty count as equal here; any other key matches case-insensitively, so "abc"
     * matches "ABC".
     */
    private boolean matchesKey(String otherKey) {
        if (TextUtils.isEmpty(key)) {
            return TextUtils.isEmpty(otherKey);
        }
        return key.equalsIgnoreCase(otherKey);
    }

    /**
     * Uses the same rules as matchesKey, applied to the policy JSON text.
     */
    private boolean matchesPolicy(String otherPolicy) {
        if (TextUtils.isEmpty(policyJson)) {
            return TextUtils.isEmpty(otherPolicy);
        }
        return policyJson.equalsIgnoreCase(otherPolicy);
    }

    @Override
    public int compareTo(Object other) {
        UserAccount account = (UserAccount) other;
        // The argument's userName, issuer and serviceName must be non-null, or equals throws
        // NullPointerException. Any mismatch returns 1 and never a negative value, so the result
        // only signals equal or not equal; userNameComparator provides the ordering.
        if (account.userName.equals(userName) && account.issuer.equals(issuer) && account.serviceName.equals(serviceName) && matchesKey(account.key) && matchesPolicy(account.policyJson)) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns userName; this accessor is the one SendDeviceDetailsTask uses through the
     * configuration when updating sync state.
     */
    public String getName() {
        return userName;
    }

    public OMAConstants.EnrollmentType getEnrollmentType() {
        return enrollmentType;
    }

    public CryptoScheme getHashingAlgorithm() {
        return hashingAlgorithm;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getKey() {
        return key;
    }

    public long getLastKeyUpdateTimestamp() {
        return lastKeyUpdateTimestamp;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getOtp() {
        return otp;
    }

    public String getOtpAlgorithm() {
        return otpAlgorithm;
    }

    public int getOtpLength() {
        return otpLength;
    }

    public long getOtpValidity() {
        return otpValidity;
    }

    @Override
    public String toString() {
        return "UserAccount{" +
                "userName='" + userName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", enrollmentType=" + enrollmentType +
                ", otpValidity=" + otpValidity +
                ", otpLength=" + otpLength +
                ", otpAlgorithm='" + otpAlgorithm + '\'' +
                ", hashingAlgorithm=" + hashingAlgorithm +
                ", secretKeyEncoding='" + secretKeyEncoding + '\'' +
                ", loginUrl='" + loginUrl + '\'' +
                ", policyJson='" + policyJson + '\'' +
                ", currentOtpValidity=" + currentOtpValidity +
                ", iconName='" + iconName + '\'' +
                ", senderId='" + senderId + '\'' +
                ", syncedWithServer=" + syncedWithServer +
                ", isManuallyAdded=" + isManuallyAdded +
                ", lastKeyUpdateTimestamp=" + lastKeyUpdateTimestamp +
                ", ordinalPosition=" + ordinalPosition +
                '}';
    }

    public String getPolicyJson() {
        return policyJson;
    }

    public String getSecretKeyEncoding() {
        return secretKeyEncoding;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isManuallyAdded() {
        return isManuallyAdded;
    }

    public boolean isSyncedWithServer() {
        return syncedWithServer;
    }

}
