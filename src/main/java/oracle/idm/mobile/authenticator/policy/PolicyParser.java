/*
 * Turns a policy JSON document into a Policy object. The JSON is parsed once, in the constructor,
 * and parse() then reads four sections. totpSettings and clientAppSettings are required, and
 * failures in them are thrown as PolicyParserException. compliancePolicy and notificationSettings
 * are optional: when either is absent or broken, that part of the Policy is left unset instead of
 * failing the parse. Fields marked as optional fall back to the defaults of freshly constructed
 * settings objects.
 */
package oracle.idm.mobile.authenticator.policy;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParser {

    private static final String TAG = PolicyParser.class.getSimpleName();
    /**
     * Parsed once by the constructor and never null, as the JSONObject constructor checks.
     */
    private JSONObject json;

    /**
     * Malformed text fails here, in the constructor, as a PolicyParserException, so a caller never
     * reaches parse() with bad JSON.
     */
    public PolicyParser(String json) {
        this(parseJson(json));
    }

    public PolicyParser(JSONObject json) {
        super();
        Objects.requireNonNull(json, "jsonObject");
        this.json = json;
    }

    private static JSONObject parseJson(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            throw new PolicyParserException(e.getMessage(), e);
        }
        return jsonObject;
    }

    /**
     * Parses raw input {@link JSONObject} into {@link Policy}.
     * @return parsed {@link Policy}
     */
    public Policy parse() {

        final Policy policy = new Policy();
        Policy.TOTPSettings totpSettings = new Policy.TOTPSettings();
        Policy.AppSettings appSettings = new Policy.AppSettings();
        Policy.CompliancePolicy compliancePolicy = new Policy.CompliancePolicy();
        Policy.NotificationSettings notificationSettings = new Policy.NotificationSettings();

        JSONObject jsonSettings;
        // Accepts either a document that wraps the sections in a "settings" object or one that
        // holds them at the top level.
        if (json.has("settings")) {
            try {
                jsonSettings = json.getJSONObject("settings");
            } catch (JSONException e) {
                throw new PolicyParserException("Failed to parse 'settings' object. " + e.getMessage(), e);
            }
        } else {
            jsonSettings = json;
        }


        try {
            // A missing totpSettings object aborts the parse. Within it, each field is optional
            // and keeps the TOTPSettings default when absent.
            JSONObject jsonTotpSettings = jsonSettings.getJSONObject("totpSettings");
            totpSettings.passcodeLength = jsonTotpSettings.optInt("passcodeLength", totpSettings.passcodeLength);
            totpSettings.hashingAlgorithm = jsonTotpSettings.optString("hashingAlgorithm", totpSettings.hashingAlgorithm);
            totpSettings.keyRefreshIntervalInDays = jsonTotpSettings.optInt("keyRefreshIntervalInDays", totpSettings.keyRefreshIntervalInDays);
            totpSettings.totpTimeStep = jsonTotpSettings.optLong("totpTimeStep", totpSettings.totpTimeStep);
            policy.setTotpSettings(totpSettings);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse 'totpSettings' object.", e);
            throw new PolicyParserException("Failed to parse 'totpSettings' object. " + e.getMessage(), e);
        }

        try {
            // Items are collected in a local object and attached only after the whole array
            // parses. If one item lacks name, value or action, none of the items are kept, and the
            // failure is only logged.
            JSONArray jsonCompliancePolicyArray = jsonSettings.getJSONArray("compliancePolicy");
            for (int i = 0; i < jsonCompliancePolicyArray.length(); i++) {
                JSONObject jsonCompliancePolicyObj = jsonCompliancePolicyArray.getJSONObject(i);
                String name = jsonCompliancePolicyObj.getString("name"); // Throws exception if name is not found.
                String value = jsonCompliancePolicyObj.getString("value"); // Throws exception if value is not found.
                String action = jsonCompliancePolicyObj.getString("action"); // Throws exception if action is not found.
                compliancePolicy.add(new Policy.CompliancePolicyItem(name, value, action));
            }
            policy.setCompliancePolicy(compliancePolicy);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse 'compliancePolicy' array." + e.getMessage(), e);

        }

        try {
            // A missing clientAppSettings object aborts the parse; the numeric fields below keep
            // the AppSettings defaults when absent.
            JSONObject jsonClientAppSettings = jsonSettings.getJSONObject("clientAppSettings");

            appSettings.maxFailuresBeforeWarning = jsonClientAppSettings.optInt("maxFailuresBeforeWarning", appSettings.maxFailuresBeforeWarning);
            appSettings.maxFailuresBeforeLockout = jsonClientAppSettings.optInt("maxFailuresBeforeLockout", appSettings.maxFailuresBeforeLockout);
            appSettings.initialLockoutPeriodInSecs = jsonClientAppSettings.optInt("initialLockoutPeriodInSecs", appSettings.initialLockoutPeriodInSecs);
            appSettings.maxLockoutIntervalInSecs = jsonClientAppSettings.optInt("maxLockoutIntervalInSecs", appSettings.maxLockoutIntervalInSecs);
            appSettings.minPinLength = jsonClientAppSettings.optInt("minPinLength", appSettings.minPinLength);

            // An unknown pattern name makes Enum.valueOf throw IllegalArgumentException. That is
            // not a JSONException, so it escapes this method unwrapped rather than as a
            // PolicyParserException.
            appSettings.lockoutEscalationPattern = Policy.LockoutEscalation.valueOf(jsonClientAppSettings.getString("lockoutEscalationPattern").toUpperCase()); // Throws exception if lockoutEscalationPattern is not found or invalid value found.

            appSettings.requestSigningAlgo = jsonClientAppSettings.optString("requestSigningAlgo", appSettings.requestSigningAlgo);

            appSettings.keyPairLength = jsonClientAppSettings.optInt("keyPairLength", appSettings.keyPairLength);
            appSettings.policyUpdateFreqInDays = jsonClientAppSettings.optInt("policyUpdateFreqInDays", appSettings.policyUpdateFreqInDays);

            appSettings.unlockOnAppStartEnabled = jsonClientAppSettings.optBoolean("unlockOnAppStartEnabled"); // false is default
            appSettings.unlockAppForEachRequestEnabled = jsonClientAppSettings.optBoolean("unlockAppForEachRequestEnabled"); // false is default
            appSettings.unlockOnAppForegroundEnabled = jsonClientAppSettings.optBoolean("unlockOnAppForegroundEnabled"); // false is default
            appSettings.unlockAppIntervalInSecs = jsonClientAppSettings.optInt("unlockAppIntervalInSecs"); // 0 is default

            // The same applies here: an unknown name escapes as an IllegalArgumentException.
            appSettings.deviceProtectionPolicy = Policy.DeviceProtectionPolicy.valueOf(jsonClientAppSettings.getString("deviceProtectionPolicy").toUpperCase()); // Throws exception if deviceProtectionPolicy is not found or invalid value found.

            // The settings are attached only once every field above has parsed.
            policy.setClientAppSettings(appSettings);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse 'clientAppSettings' object.", e);
            throw new PolicyParserException("Failed to parse 'clientAppSettings' object. " + e.getMessage(), e);
        }

        // notificationSettings are optional
        JSONObject jsonNotificationSettings = jsonSettings.optJSONObject("notificationSettings");
        // When the section is absent, the Policy keeps no NotificationSettings at all rather than
        // one with pullEnabled false.
        if (jsonNotificationSettings != null) {
            notificationSettings.pullEnabled = jsonNotificationSettings.optBoolean("pullEnabled"); // false is default
            policy.setNotificationSettings(notificationSettings);
        }

        return policy;
    }
}
