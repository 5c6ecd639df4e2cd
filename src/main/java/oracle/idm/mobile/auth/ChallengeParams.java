/*
 * Holds one authentication challenge: its type plus a key-value parameter map. Callers fill the
 * map through putParameter or putAllParameters and read it back through getParameters.
 */
package oracle.idm.mobile.auth;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ChallengeParams {

	// auth challenge type
	protected OMAuthenticationChallengeType type;

	// challenge params, created on first use
	protected Map<String, Object> parameters;

	public ChallengeParams(OMAuthenticationChallengeType type) {
		super();
		this.type = type;
	}

	public void putParameter(String key, Object value) {
		// Null or empty keys are dropped without error, so the map never holds an empty key; null
		// values are still stored.
		if (!TextUtils.isEmpty(key)) {
			getParameters().put(key, value);
		}
	}

	void putAllParameters(Map<String, Object> params) {

		getParameters().putAll(params);
	}

	public Map<String, Object> getParameters() {

		if (this.parameters == null) {
			this.parameters = new HashMap<String, Object>();

		}

		return this.parameters;
	}

	public OMAuthenticationChallengeType getType() {
		return type;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("type").append(" : ").append(type.name());

		// Parameters are shown only when the map exists and has entries, e.g. "type : X,{a=1}";
		// with no entries the output is just "type : X".
		if (parameters != null && !parameters.isEmpty()) {
			sb.append(",");
			sb.append(parameters);
		}

		return sb.toString();
	}

}
