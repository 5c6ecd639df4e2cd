package oracle.idm.mobile.authenticator.policy;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.idm.mobile.authenticator.OMAConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Complete policy consisting of 4 elements, namely, totpSettings, clientAppSettings,
 * compliancePolicy and notificationSettings
 */
public class Policy implements Serializable {
    private static final long serialVersionUID = 8225541679666693332L;
    private static final String TAG = Policy.class.getSimpleName();

    public TOTPSettings getTotpSettings() {
        return totpSettings;
    }

    public void setTotpSettings(TOTPSettings totpSettings) {
        this.totpSettings = totpSettings;
    }

    public AppSettings getClientAppSettings() {
        return clientAppSettings;
    }

    public void setClientAppSettings(AppSettings clientAppSettings) {
        this.clientAppSettings = clientAppSettings;
    }

    public CompliancePolicy getCompliancePolicy() {
        return compliancePolicy;
    }

    public void setCompliancePolicy(CompliancePolicy compliancePolicy) {
        this.compliancePolicy = compliancePolicy;
    }


    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(NotificationSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    /**
     * Ordered by major, then minor, then patch; missing parts default to 0, so "2" equals "2.0.0".
     */
    public static class Version implements Comparable {
        public int major;
        public int minor;
        public int patch;

        /**
         * Creates a version with major version set to the parameter value
         *
         * @param major Major version
         */
        public Version(int major) {
            this(major, 0, 0);
        }

        /**
         * Creates a version with  major and minor version set to the parameter values
         *
         * @param major Major version
         * @param minor Minor version
         */
        public Version(int major, int minor) {
            this(major, minor, 0);
        }

        /**
         * Creates a version with major, minor and patch versions set to the parameter values
         *
         * @param major Major version
         * @param minor Minor version
         * @param patch Patch number
         */
        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        private int compareVersion(Version that) {
            // Integer.compare-style ordering per component; the first differing component decides
            // the result.
            int mjr = Integer.valueOf(major).compareTo(that.major);
            if (mjr != 0) {
                return mjr;
            } else {
                int mnr = Integer.valueOf(minor).compareTo(that.minor);
                if (mnr != 0) {
                    return mnr;
                } else {
                    return Integer.valueOf(patch).compareTo(that.patch);
                }
            }
        }

        /**
         * Parses a version string and returns the parsed version.
         *
         * @param strVer String representing a version.
         * @return the parsed version or null if there is any error during parsing.
         */
        public static Version parse(String strVer) {
            if (strVer == null) {
                return null;
            }

            try {
                String[] verSplit = strVer.split("\\.");
                if(verSplit.length == 1) {
                    // Integer.valueOf rejects empty or non-numeric parts; "1..2" or "a.b" yields
                    // null through the catch below.
                    return new Version(Integer.valueOf(verSplit[0]));
                } else if(verSplit.length == 2) {
                    return new Version(Integer.valueOf(verSplit[0]), Integer.valueOf(verSplit[1]));
                } else {
                    return new Version(Integer.valueOf(verSplit[0]), Integer.valueOf(verSplit[1]),
                            Integer.valueOf(verSplit[2]));
                }
            } catch (NumberFormatException e) {
                // Parse failures are logged and reported as null rather than thrown to the caller.
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        @Override
        public int compareTo(Object o) {
            // Any non-Version argument sorts this version first; a null argument throws
            // NullPointerException at getClass.
            if (getClass() != o.getClass()) {
                return -1;
            }

            return compareVersion((Version) o);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Version version = (Version) o;

            if (major != version.major) return false;
            if (minor != version.minor) return false;
            return patch == version.patch;

        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal versions hash alike.
            int result = major;
            result = 31 * result + minor;
            result = 31 * result + patch;
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(major).append(".").append(minor);
            // A zero patch is omitted: Version(1, 2, 0) prints "1.2" and Version(3) prints "3.0".
            if(patch != 0) {
                builder.append(".").append(patch);
            }
            return builder.toString();
        }
    }

    public enum LockoutEscalation {
        /**
         * Indicates the escalation of policy enforcement when lockout time interval is constant
         */
        CONSTANT,
        /**
         * Indicates the escalation of policy enforcement when lockout time interval is linear
         */
        LINEAR,
        /**
         * Indicates the escalation of policy enforcement when lockout time interval is exponential
         */
        EXPONENTIAL
    }

    /**
     * Lower protectionLevel is more restrictive: BIOMETRIC (1) is the strictest and NONE (4) the
     * loosest.
     */
    public enum DeviceProtectionPolicy {
        /**
         * Indicates that the user should be authenticated with device biometric credentials
         */
        BIOMETRIC(1),

        /**
         * Indicates that the user should be authenticated with device biometric credentials
         * or app specific PIN
         */
        DEVICE_BIOMETRIC_OR_APP_PIN(2),

        /**
         * Indicates that the user should be authenticated with app specific PIN
         */
        APP_PIN(3),

        /**
         * Indicates that user should not be authenticated
         */
        NONE(4);

        private int protectionLevel;

        private DeviceProtectionPolicy(int protectionLevel) {
            this.protectionLevel = protectionLevel;
        }

        /**
         * Casts the argument; a value of another type throws ClassCastException.
         */
        public boolean isLessRestrictiveThan(Object o) {
            return isLessRestrictiveThan((DeviceProtectionPolicy) o);
        }

        public boolean isLessRestrictiveThan(DeviceProtectionPolicy thatAction) {
            // Example: NONE(4) is less restrictive than APP_PIN(3) because 4 > 3.
            return this.protectionLevel > thatAction.protectionLevel;
        }

        public boolean isMoreRestrictiveThan(Object o) {
            return isMoreRestrictiveThan((DeviceProtectionPolicy) o);
        }

        public boolean isMoreRestrictiveThan(DeviceProtectionPolicy thatAction) {
            return this.protectionLevel < thatAction.protectionLevel;
        }
    }

    /**
     * Lower priority is more restrictive: BLOCK (1) outranks ALLOW (2).
     */
    public enum ComplianceAction {
        /**
         * Indicates that the operation specified in the compliancePolicyItem will be blocked if the policy is not met
         */
        BLOCK(1),
        /**
         * Indicates that the operation specified in the compliancePolicyItem will be allowed even if the policy is not met
         */
        ALLOW(2);

        private final int priority;

        private ComplianceAction(int priority) {
            this.priority = priority;
        }

        public boolean isLessRestrictiveThan(Object o) {
            return isLessRestrictiveThan((ComplianceAction) o);
        }

        public boolean isLessRestrictiveThan(ComplianceAction thatAction) {
            return this.priority > thatAction.priority;
        }

        public boolean isMoreRestrictiveThan(Object o) {
            return isMoreRestrictiveThan((ComplianceAction) o);
        }

        public boolean isMoreRestrictiveThan(ComplianceAction thatAction) {
            return this.priority < thatAction.priority;
        }

    }

    /**
     * Compliance policy rule consisting of its name,
     * value and the compliance action to be taken if the policy fails
     */
    public static class CompliancePolicyItem implements Serializable {
        private static final long serialVersionUID = 2032641591502200743L;
        /**
         * Name of the parameter which  needs to be fulfilled as part of the compliance policy
         */
        public String name;
        /**
         * Value for the compliance policy item
         */
        public String value;

        /**
         * Compliance action to be taken if the compliance policy item is not fulfilled
         */
        public ComplianceAction action;

        /**
         * Constructor for Compliance policy rule
         *
         * @param name  Name of the parameter to be fulfilled as part of the compliance policy
         * @param value Value for the compliance policy item
         * @param actionName  Compliance action to be taken if the compliance policy item is not fulfilled
         */
        public CompliancePolicyItem(String name, String value, String actionName) {
            // Case-insensitive match on the action name; an unknown name throws
            // IllegalArgumentException and a null name throws NullPointerException.
            this(name, value, ComplianceAction.valueOf(actionName.toUpperCase()));
        }

        /**
         * Constructor for Compliance policy rule
         *
         * @param name  Name of the parameter to be fulfilled as part of the compliance policy
         * @param value Value for the compliance policy item
         * @param action  Compliance action (a value of enum type ComplianceAction) to be taken if the compliance policy item is not fulfilled
         */
        public CompliancePolicyItem(String name, String value, ComplianceAction action) {
            this.name = name;
            this.value = value;
            this.action = action;
        }

        /**
         * Compares only the actions; name and value play no part. A missing item is not stricter.
         */
        public boolean isLessRestrictiveThan(CompliancePolicyItem thatPolicy) {
            return thatPolicy != null && this.action.isLessRestrictiveThan(thatPolicy.action);
        }

        public void setAction(ComplianceAction action) {
            this.action = action;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put drops a key whose value is null, so a null name, value or action is
            // left out of the output.
            jsonObject.put("name", name).put("value", value).put("action", action);

            return jsonObject;
        }

        @Override
        public int hashCode() {
            // Hashes by name alone, matching how CompliancePolicy keys its items; a null name
            // throws here.
            return this.name.hashCode();
        }

        @Override
        public String toString() {
            return "CompliancePolicyItem{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    ", action=" + action +
                    '}';
        }
    }

    /**
     * Compliance policy consisting of compliance policy items keyed by their name
     */
    public static class CompliancePolicy implements Serializable {
        private static final long serialVersionUID = -8362415165815600848L;
        /**
         * One item per name; insertion order is not kept.
         */
        private Map<String, CompliancePolicyItem> map = new HashMap<>();

        public void add(CompliancePolicyItem item) {
            // Adding an item whose name is already present replaces the existing item.
            map.put(item.name, item);
        }

        public CompliancePolicyItem getJailBrokenDevice() {
            // These getters return null when the policy has no item with that name.
            return map.get("jailBrokenDevice");
        }

        public CompliancePolicyItem getJailBrokenDeviceUnknown() {
            return map.get("jailBrokenDeviceUnknown");
        }

        public CompliancePolicyItem getLockScreenActionEnabled() {
            return map.get("lockScreenActionEnabled");
        }

        public CompliancePolicyItem getLockScreenRequired() {
            return map.get("lockScreenRequired");
        }

        public CompliancePolicyItem getMinAndroidAppVersion() {
            return map.get("minAndroidAppVersion");
        }

        public CompliancePolicyItem getMinAndroidVersion() {
            return map.get("minAndroidVersion");
        }

        public JSONArray toJsonArray() throws JSONException {
            JSONArray jsonArray = new JSONArray();
            // Array order follows HashMap iteration, not the order items were added.
            for (CompliancePolicyItem item : map.values()) {
                jsonArray.put(item.toJson());
            }

            return jsonArray;
        }

        @Override
        public String toString() {
            return "CompliancePolicy{" +
                    "map=" + map +
                    '}';
        }
    }

    public static class NotificationSettings implements Serializable {
        private static final long serialVersionUID = -1601599098663304672L;
        /**
         * Flag to specify if pull mechanism is enabled or not
         */
        public boolean pullEnabled;

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pullEnabled", pullEnabled);

            return jsonObject;
        }

        @Override
        public String toString() {
            return "NotificationSettings{" +
                    "pullEnabled=" + pullEnabled +
                    '}';
        }
    }

    /**
     * Application specific settings.
     */
    public static class AppSettings implements Serializable {
        private static final long serialVersionUID = -3212804243628565155L;
        /**
         * Defaults below apply to any field the policy does not set.
         */
        public int maxFailuresBeforeWarning;
        public int maxFailuresBeforeLockout;
        public int initialLockoutPeriodInSecs;
        public int maxLockoutIntervalInSecs;
        public int minPinLength;
        public LockoutEscalation lockoutEscalationPattern;
        public String requestSigningAlgo;
        public int keyPairLength;
        public int policyUpdateFreqInDays;
        public boolean unlockOnAppStartEnabled;
        public boolean unlockAppForEachRequestEnabled;
        public int unlockAppIntervalInSecs;
        public boolean unlockOnAppForegroundEnabled;
        public DeviceProtectionPolicy deviceProtectionPolicy;



        public AppSettings() {
            maxFailuresBeforeWarning = 5;
            maxFailuresBeforeLockout = 10;
            initialLockoutPeriodInSecs = 30;
            // 86400 seconds is 24 hours, the default upper bound on a lockout interval.
            maxLockoutIntervalInSecs = 86400;
            minPinLength = 4;
            lockoutEscalationPattern = LockoutEscalation.CONSTANT;
            requestSigningAlgo = "SHA256withRSA";
            keyPairLength = 2048;
            policyUpdateFreqInDays = 7;
            unlockOnAppStartEnabled = false;
            unlockAppForEachRequestEnabled = false;
            unlockAppIntervalInSecs = 0;
            unlockOnAppForegroundEnabled = false;
            deviceProtectionPolicy = DeviceProtectionPolicy.NONE;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("maxFailuresBeforeWarning", maxFailuresBeforeWarning)
                    .put("maxFailuresBeforeLockout", maxFailuresBeforeLockout)
                    .put("initialLockoutPeriodInSecs", initialLockoutPeriodInSecs)
                    .put("maxLockoutIntervalInSecs", maxLockoutIntervalInSecs)
                    .put("minPinLength", minPinLength)
                    .put("lockoutEscalationPattern", lockoutEscalationPattern.name())
                    .put("requestSigningAlgo", requestSigningAlgo)
                    .put("keyPairLength", keyPairLength)
                    .put("policyUpdateFreqInDays", policyUpdateFreqInDays)
                    .put("unlockOnAppStartEnabled", unlockOnAppStartEnabled)
                    .put("unlockAppForEachRequestEnabled", unlockAppForEachRequestEnabled)
                    .put("unlockAppIntervalInSecs", unlockAppIntervalInSecs)
                    .put("unlockOnAppForegroundEnabled", unlockOnAppForegroundEnabled)
                    .put("deviceProtectionPolicy", deviceProtectionPolicy);
            return jsonObject;
        }

        @Override
        public String toString() {
            return "AppSettings{" +
                    "maxFailuresBeforeWarning=" + maxFailuresBeforeWarning +
                    ", maxFailuresBeforeLockout=" + maxFailuresBeforeLockout +
                    ", initialLockoutPeriodInSecs=" + initialLockoutPeriodInSecs +
                    ", maxLockoutIntervalInSecs=" + maxLockoutIntervalInSecs +
                    ", minPinLength=" + minPinLength +
                    ", lockoutEscalationPattern=" + lockoutEscalationPattern +
                    ", requestSigningAlgo='" + requestSigningAlgo + '\'' +
                    ", keyPairLength=" + keyPairLength +
                    ", policyUpdateFreqInDays=" + policyUpdateFreqInDays +
                    ", unlockOnAppStartEnabled=" + unlockOnAppStartEnabled +
                    ", unlockAppForEachRequestEnabled=" + unlockAppForEachRequestEnabled +
                    ", unlockAppIntervalInSecs=" + unlockAppIntervalInSecs +
                    ", unlockOnAppForegroundEnabled=" + unlockOnAppForegroundEnabled +
                    ", deviceProtectionPolicy=" + deviceProtectionPolicy +
                    '}';
        }
    }

    /**
     * TOTP specific settings
     */
    public static class TOTPSettings implements Serializable {
        private static final long serialVersionUID = -1601599098663304671L;
        public int passcodeLength;
        public String hashingAlgorithm;
        public int keyRefreshIntervalInDays;
        public long totpTimeStep;

        public TOTPSettings() {
            passcodeLength = 6;
            // Default algorithm taken from the app-wide hash scheme constant at construction time.
            hashingAlgorithm = OMAConstants.hashScheme.getAlgorithmName();
            keyRefreshIntervalInDays = 60;
            // Time step stored in seconds as a long; 30 gives a new passcode every 30 seconds.
            totpTimeStep = 30;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("passcodeLength", passcodeLength)
                    .put("hashingAlgorithm", hashingAlgorithm)
                    .put("keyRefreshIntervalInDays", keyRefreshIntervalInDays)
                    .put("totpTimeStep", totpTimeStep);

            return jsonObject;
        }

        @Override
        public String toString() {
            return "TOTPSettings{" +
                    "passcodeLength=" + passcodeLength +
                    ", hashingAlgorithm='" + hashingAlgorithm + '\'' +
                    ", keyRefreshIntervalInDays=" + keyRefreshIntervalInDays +
                    ", totpTimeStep=" + totpTimeStep +
                    '}';
        }
    }

    private TOTPSettings totpSettings;
    private AppSettings clientAppSettings;
    private CompliancePolicy compliancePolicy;
    private NotificationSettings notificationSettings;

    /**
     * Every part starts at its defaults, so toJson never sees a null part unless a setter supplied
     * one.
     */
    public Policy() {
        totpSettings = new TOTPSettings();
        clientAppSettings = new AppSettings();
        compliancePolicy = new CompliancePolicy();
        notificationSettings = new NotificationSettings();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null part set through a setter makes this throw NullPointerException.
        jsonObject.put("totpSettings", totpSettings.toJson())
                .put("clientAppSettings", clientAppSettings.toJson())
                .put("compliancePolicy", compliancePolicy.toJsonArray())
                .put("notificationSettings", notificationSettings.toJson());

        return jsonObject;
    }

    @Override
    public String toString() {
        // totpSettings is left out of this text form.
        return "Policy{" +
                "clientAppSettings=" + clientAppSettings +
                ", compliancePolicy=" + compliancePolicy +
                ", notificationSettings=" + notificationSettings +
                '}';
    }
}
