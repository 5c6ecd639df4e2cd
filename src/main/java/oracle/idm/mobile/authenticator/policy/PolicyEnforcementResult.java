package oracle.idm.mobile.authenticator.policy;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Result of the policy enforcement. It consists of the compliance status of the parameters
 * which were checked for the compliance policy and whether the policy is met overall.
 */

public class PolicyEnforcementResult implements Serializable {
    /**
     * Package-private fields, set once by the constructor; there are no setters. JSONArray is not
     * serializable, so the status is written as its JSON text.
     */
    transient JSONArray complianceStatus;
    boolean compliant;

    /**
     * The status array is stored as given; changes made to it later show through
     * getComplianceStatus.
     */
    public PolicyEnforcementResult(JSONArray complianceStatus, boolean compliant) {
        this.complianceStatus = complianceStatus;
        this.compliant = compliant;
    }

    /**
     * Returns the individual compliance policy states after the policy enforcement
     * @return  the individual compliance policy states after the policy enforcement
     */
    public JSONArray getComplianceStatus() {
        return complianceStatus;
    }

    /**
     * Returns if the compliance policy is met after enforcement
     * @return true iff  the compliance policy met after enforcement
     */
    public boolean isCompliant() {
        // Overall verdict supplied by the caller; it is not derived from complianceStatus.
        return compliant;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(complianceStatus != null ? complianceStatus.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String status = (String) in.readObject();
        try {
            complianceStatus = status != null ? new JSONArray(status) : null;
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
