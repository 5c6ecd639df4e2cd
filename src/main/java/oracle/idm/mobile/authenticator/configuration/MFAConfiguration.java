/*
 * Extends the account settings with what device enrollment against an MFA server needs: device and
 * request identifiers, the one-time enrollment credential, and the algorithm and key size for
 * request signing. Every value is stored as given, except the key length, which keeps its current
 * value on a non-positive input.
 */
package oracle.idm.mobile.authenticator.configuration;

public class MFAConfiguration extends AccountConfiguration {

    private String deviceId;
    private String requestId;
    private String otp;
    /**
     * Defaults to "SHA256withRSA" and 2048 bits until the setters replace them.
     */
    private String requestSigningAlgorithm = "SHA256withRSA";
    private int keyPairLength = 2048;

    public MFAConfiguration() {

    }

    public String getOtp() {
        return otp;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestSigningAlgorithm() {
        return requestSigningAlgorithm;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * setKeyPairLength(0) or a negative value leaves the key length at 2048, or at its last
     * positive value.
     */
    public void setKeyPairLength(int keyPairLength) {
        if (keyPairLength > 0) {
            this.keyPairLength = keyPairLength;
        }
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRequestSigningAlgorithm(String requestSigningAlgorithm) {
        this.requestSigningAlgorithm = requestSigningAlgorithm;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getKeyPairLength() {
        return keyPairLength;
    }

    /** The enrollment credential from the QR (`otp`), sent as Authorization on registration. */
    public String getAuthorizationHeader() {
        // Reads the same field as getOtp, so this returns whatever was passed to setOtp, or null
        // if setOtp was never called.
        return otp;
    }


}
