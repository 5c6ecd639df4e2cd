package oracle.idm.mobile.authenticator.pojo;

import oracle.idm.mobile.authenticator.policy.Policy;

/**
 * POJO representing a policy JSON object.
 */
public class LocalPolicy {

    /**
     * Only clientAppSettings and compliancePolicy are carried over by toPolicy; totpSettings and
     * notificationSettings stay at Policy defaults.
     */
    private Policy.TOTPSettings totpSettings;
    private Policy.AppSettings clientAppSettings;
    private Policy.CompliancePolicyItem[] compliancePolicy;
    private Policy.NotificationSettings notificationSettings;


    /**
     * Internal method to convert the parameters from an array of CompliancePolicyItems to a
     * CompliancePolicy object from the oracle.idm.mobile.authenticator.policy package
     *
     * @return the Policy.CompliancePolicy object if the internal compliance policy (object of type CompliancePolicyItem array) is not null,
     *         or null otherwise
     */

    private Policy.CompliancePolicy convertComplianceItemArrayToCompliancePolicy() {
        // A missing compliancePolicy array yields null so toPolicy keeps the empty default instead
        // of replacing it.
        if(compliancePolicy == null) {
            return null;
        }
        Policy.CompliancePolicy compliancePolicyObj = new Policy.CompliancePolicy();
        // Items are keyed by name, so a later item with the same name replaces an earlier one.
        for(Policy.CompliancePolicyItem policyItem : compliancePolicy) {
            compliancePolicyObj.add(policyItem);
        }
        return compliancePolicyObj;
    }

    /**
     * Returns a Policy object equivalent of this object.
     *
     * @return a Policy object equivalent of this object.
     */
    public Policy toPolicy() {
        Policy policy = new Policy();
        // A null clientAppSettings here replaces the AppSettings defaults with null.
        policy.setClientAppSettings(clientAppSettings);
        // The conversion runs twice, building two separate CompliancePolicy objects; only the
        // second is stored.
        if(convertComplianceItemArrayToCompliancePolicy() != null) {
            policy.setCompliancePolicy(convertComplianceItemArrayToCompliancePolicy());
        }
        return policy;
    }
}
