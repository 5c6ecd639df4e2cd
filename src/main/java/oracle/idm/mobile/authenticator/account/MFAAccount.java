/*
 * Account type for multi-factor enrollment. It adds a device id, a request-signing algorithm,
 * separate push and OTP enrollment states and a stored compliance policy result to the fields of
 * UserAccount. initialize fills the shared identity fields and the device fields in one call.
 * ConnectionService.sendDeviceDetails reads the device id, issuer, login URL and signing algorithm
 * from this object.
 */
package oracle.idm.mobile.authenticator.account;

import android.text.TextUtils;

import oracle.idm.mobile.authenticator.OMAConstants;

public class MFAAccount extends UserAccount {
    /**
     * A fixed id keeps previously serialized accounts readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -4564043311538816898L;

    private String compliancePolicyEnforcementResult;
    private String deviceId;
    private int keyPairLength;
    private String logoUrl;
    private String requestSigningAlgorithm;
    private OMAConstants.EnrollmentStatus pushEnrollmentStatus;
    private OMAConstants.EnrollmentStatus otpEnrollmentStatus;

    public String getCompliancePolicyEnforcementResult() {
        return compliancePolicyEnforcementResult;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public OMAConstants.EnrollmentStatus getOtpEnrollmentStatus() {
        return otpEnrollmentStatus;
    }

    public OMAConstants.EnrollmentStatus getPushEnrollmentStatus() {
        return pushEnrollmentStatus;
    }

    public String getRequestSigningAlgorithm() {
        return requestSigningAlgorithm;
    }

    public void setCompliancePolicyEnforcementResult(String compliancePolicyEnforcementResult) {
        this.compliancePolicyEnforcementResult = compliancePolicyEnforcementResult;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * Leaves the enrollment statuses, sender id, key and policy untouched; callers set those
     * separately.
     */
    public void initialize(String loginUrl, String deviceId, String userName, String issuer, String serviceName, OMAConstants.EnrollmentType enrollmentType, String requestSigningAlgorithm) {
        this.loginUrl = loginUrl;
        this.deviceId = deviceId;
        this.userName = userName;
        this.issuer = issuer;

        // TextUtils.isEmpty treats null and "" the same. For example, a null service name with
        // issuer "X" makes the service name "X".
        if (!TextUtils.isEmpty(serviceName)) {
            this.serviceName = serviceName;
        } else {
            this.serviceName = issuer;
        }

        this.enrollmentType = enrollmentType;
        this.requestSigningAlgorithm = requestSigningAlgorithm;
    }

    public void setOtpEnrollmentStatus(OMAConstants.EnrollmentStatus otpEnrollmentStatus) {
        this.otpEnrollmentStatus = otpEnrollmentStatus;
    }

    public void setPushEnrollmentStatus(OMAConstants.EnrollmentStatus pushEnrollmentStatus) {
        this.pushEnrollmentStatus = pushEnrollmentStatus;
    }

    public void setRequestSigningAlgorithm(String requestSigningAlgorithm) {
        this.requestSigningAlgorithm = requestSigningAlgorithm;
    }

    /**
     * Returns the same base-class field that setLoginUrl and initialize assign.
     */
    @Override
    public String getLoginUrl() {
        return loginUrl;
    }

    @Override
    public String toString() {
        // Base-class fields come first, via super.toString(), followed immediately by this class's
        // fields.
        return "MFAAccount{" +
                super.toString() +
                "deviceId='" + deviceId + '\'' +
                ", issuer='" + issuer + '\'' +
                ", keyPairLength=" + keyPairLength +
                ", logoUrl='" + logoUrl + '\'' +
                ", requestSigningAlgorithm='" + requestSigningAlgorithm + '\'' +
                ", pushEnrollmentStatus=" + pushEnrollmentStatus +
                ", otpEnrollmentStatus=" + otpEnrollmentStatus +
                ", compliancePolicyEnforcementResult='" + compliancePolicyEnforcementResult + '\'' +
                '}';
    }
}
