/*
 * Holds the settings of one authenticator account as a serializable bean: identity and server
 * fields, the shared secret with its encoding, and the OTP parameters. Getters and setters read
 * and write plain fields with no checks across fields. The one exception is the OTP length and
 * duration setters, which keep their previous value when given zero or a negative number.
 * Subclasses add their own fields, and mServiceType is protected so a subclass constructor can
 * assign it directly.
 */
package oracle.idm.mobile.authenticator.configuration;

import java.io.Serializable;

public class AccountConfiguration implements Serializable {

    /**
     * Protected rather than private so subclasses can assign it without going through the setter;
     * OAMConfiguration does this in its constructor.
     */
    protected String mServiceType;
    private String mName;
    private String mServerType;
    /**
     * This default is used until setServiceName is called; a subclass that overrides the service
     * name accessors keeps its own separate copy.
     */
    private String mServiceName = "Oracle";
    private String mLoginURL;
    private String mIssuer;
    private String mSharedSecret;
    /**
     * Defaults to "BASE32", and any value passed to the setter is stored as given, with no check
     * that it names a known encoding.
     */
    private String mSharedSecretEncoding = "BASE32";
    private String mOtpAlgorithm;
    private String mHashingAlgorithm;
    /**
     * Defaults are 6 digits and 30 seconds, and they stay in place unless a positive value is set.
     */
    private int mOtpLength = 6;
    private long mOtpDuration = 30L;

    private boolean mIsAccountUpdate;

    public String getHashingAlgorithm() {
        return mHashingAlgorithm;
    }

    public String getIssuer() {
        return mIssuer;
    }

    public String getLoginUrl() {
        return mLoginURL;
    }

    public long getOtpDuration() {
        return mOtpDuration;
    }

    public int getOtpLength() {
        return mOtpLength;
    }

    public String getServerType() {
        return mServerType;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getName() {
        return mName;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getSharedSecret() {
        return mSharedSecret;
    }

    public String getSharedSecretEncoding() {
        return mSharedSecretEncoding;
    }

    public boolean isAccountUpdate() {
        return mIsAccountUpdate;
    }

    public void setHashingAlgorithm(String hashingAlgorithm) {
        mHashingAlgorithm = hashingAlgorithm;
    }

    public void setIssuer(String issuer) {
        mIssuer = issuer;
    }

    public void setLoginUrl(String loginUrl) {
        mLoginURL = loginUrl;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setOtpAlgorithm(String otpAlgorithm) {
        mOtpAlgorithm = otpAlgorithm;
    }

    /**
     * Only a positive value replaces the current one, so setOtpDuration(0) or setOtpDuration(-5)
     * leaves the duration at 30, or at whatever positive value was set before.
     */
    public void setOtpDuration(long durationSeconds) {
        if (durationSeconds > 0) {
            mOtpDuration = durationSeconds;
        }
    }

    /**
     * Uses the same guard as the duration setter, so setOtpLength(0) keeps 6 digits.
     */
    public void setOtpLength(int otpLength) {
        if (otpLength > 0) {
            mOtpLength = otpLength;
        }
    }

    public void setServerType(String serverType) {
        mServerType = serverType;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    public void setSharedSecret(String sharedSecret) {
        mSharedSecret = sharedSecret;
    }

    public void setSharedSecretEncoding(String encoding) {
        mSharedSecretEncoding = encoding;
    }

    public void setAccountUpdate(boolean isAccountUpdate) {
        mIsAccountUpdate = isAccountUpdate;
    }
}
