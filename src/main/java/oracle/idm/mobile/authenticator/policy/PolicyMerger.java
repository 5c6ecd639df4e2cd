/*
 * Combines a list of parsed policies into one effective policy. The first policy is deep-copied,
 * and each later policy then tightens that copy one setting at a time. Compliance items are
 * compared with isLessRestrictiveThan. Numeric settings keep the larger or smaller value,
 * depending on which is stricter for that field. Unlock flags are combined by OR. The copy is what
 * gets changed, so the first input policy is not altered by the merge.
 */
package oracle.idm.mobile.authenticator.policy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Merges a set of policies into a single effective policy.
 */
public class PolicyMerger {

    /**
     * Round-trips the policy through Java serialization, so every object reachable from it must be
     * Serializable. Any failure, including a class mismatch on reading, is rethrown as
     * IllegalStateException.
     */
    public static Policy deepCopy(Policy source) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(source);
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            return (Policy) new ObjectInputStream(bais).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * An empty list returns null. A single policy returns a deep copy of it. With more, each later
     * policy can only make the merged one stricter; for example, lockout limits of 5 then 3 end at
     * 3.
     */
    public Policy merge(List<Policy> policies) {
        Policy mergedPolicy = null;
        Policy.CompliancePolicy mergedCompliancyPolicy = null;
        Policy.AppSettings mergedClientAppSettings = null;
        for (Policy policy : policies) {
            Policy.CompliancePolicy compliancyPolicy = policy.getCompliancePolicy();
            Policy.AppSettings clientAppSettings = policy.getClientAppSettings();
            // The first policy seeds the result, so its compliance items and app settings are the
            // baseline that later policies are compared against.
            if (mergedPolicy == null) {
                mergedPolicy = deepCopy(policy);
                mergedCompliancyPolicy = mergedPolicy.getCompliancePolicy();
                mergedClientAppSettings = mergedPolicy.getClientAppSettings();
            } else {
                // A compliance item is tightened only when the merged policy already holds an item
                // of that kind; if the merged copy lacks it, the later policy's item is not taken.
                // The same rule applies to each of the six item kinds below.
                Policy.CompliancePolicyItem pi = compliancyPolicy.getJailBrokenDevice();
                if (mergedCompliancyPolicy.getJailBrokenDevice() != null && mergedCompliancyPolicy.getJailBrokenDevice().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                pi = compliancyPolicy.getJailBrokenDeviceUnknown();
                if (mergedCompliancyPolicy.getJailBrokenDeviceUnknown() != null && mergedCompliancyPolicy.getJailBrokenDeviceUnknown().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                pi = compliancyPolicy.getLockScreenRequired();
                if (mergedCompliancyPolicy.getLockScreenRequired() != null && mergedCompliancyPolicy.getLockScreenRequired().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                pi = compliancyPolicy.getLockScreenActionEnabled();
                if (mergedCompliancyPolicy.getLockScreenActionEnabled() != null && mergedCompliancyPolicy.getLockScreenActionEnabled().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                pi = compliancyPolicy.getMinAndroidVersion();
                if (mergedCompliancyPolicy.getMinAndroidVersion() != null && mergedCompliancyPolicy.getMinAndroidVersion().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                pi = compliancyPolicy.getMinAndroidAppVersion();
                if (mergedCompliancyPolicy.getMinAndroidAppVersion() != null && mergedCompliancyPolicy.getMinAndroidAppVersion().isLessRestrictiveThan(pi))
                    mergedCompliancyPolicy.add(new Policy.CompliancePolicyItem(pi.name, pi.value, pi.action));

                // The later policy's value replaces the merged one only when it is stricter, and
                // only if the merged copy has a value at all.
                if (mergedClientAppSettings.deviceProtectionPolicy != null)
                    if (mergedClientAppSettings.deviceProtectionPolicy.isLessRestrictiveThan(clientAppSettings.deviceProtectionPolicy))
                        mergedClientAppSettings.deviceProtectionPolicy = clientAppSettings.deviceProtectionPolicy;

                // Longer key pairs are kept: 2048 then 4096 gives 4096.
                if (mergedClientAppSettings.keyPairLength < clientAppSettings.keyPairLength)
                    mergedClientAppSettings.keyPairLength = clientAppSettings.keyPairLength;

                // Enum compareTo follows declaration order, so the pattern declared later in
                // LockoutEscalation wins.
                if (mergedClientAppSettings.lockoutEscalationPattern != null)
                    if (mergedClientAppSettings.lockoutEscalationPattern.compareTo(clientAppSettings.lockoutEscalationPattern) < 0)
                        mergedClientAppSettings.lockoutEscalationPattern = clientAppSettings.lockoutEscalationPattern;

                // Smaller values are stricter for failure limits, update frequency and unlock
                // interval, so the minimum is kept; an unlock interval of 0 means none.
                if (mergedClientAppSettings.maxFailuresBeforeWarning > clientAppSettings.maxFailuresBeforeWarning)
                    mergedClientAppSettings.maxFailuresBeforeWarning = clientAppSettings.maxFailuresBeforeWarning;

                // Example: limits of 5 then 3 leave 3, and a later 8 does not raise it again.
                if (mergedClientAppSettings.maxFailuresBeforeLockout > clientAppSettings.maxFailuresBeforeLockout)
                    mergedClientAppSettings.maxFailuresBeforeLockout = clientAppSettings.maxFailuresBeforeLockout;

                // Lockout durations go the other way: the longer initial lockout and the longer
                // maximum interval are kept, for example 30 and 60 seconds give 60.
                if (mergedClientAppSettings.initialLockoutPeriodInSecs < clientAppSettings.initialLockoutPeriodInSecs)
                    mergedClientAppSettings.initialLockoutPeriodInSecs = clientAppSettings.initialLockoutPeriodInSecs;

                if (mergedClientAppSettings.maxLockoutIntervalInSecs < clientAppSettings.maxLockoutIntervalInSecs)
                    mergedClientAppSettings.maxLockoutIntervalInSecs = clientAppSettings.maxLockoutIntervalInSecs;

                // The longer minimum PIN length wins: 4 then 6 gives 6.
                if (mergedClientAppSettings.minPinLength < clientAppSettings.minPinLength)
                    mergedClientAppSettings.minPinLength = clientAppSettings.minPinLength;

                // The more frequent polling wins: every 7 days and every 1 day give 1.
                if (mergedClientAppSettings.policyUpdateFreqInDays > clientAppSettings.policyUpdateFreqInDays)
                    mergedClientAppSettings.policyUpdateFreqInDays = clientAppSettings.policyUpdateFreqInDays;

                // Example: merged 0 and incoming 300 gives 300; merged 600 and incoming 300 gives
                // 300; an incoming 0 leaves the merged value as it was.
                if (clientAppSettings.unlockAppIntervalInSecs > 0 && (mergedClientAppSettings.unlockAppIntervalInSecs == 0 || mergedClientAppSettings.unlockAppIntervalInSecs > clientAppSettings.unlockAppIntervalInSecs))
                    mergedClientAppSettings.unlockAppIntervalInSecs = clientAppSettings.unlockAppIntervalInSecs;

                // Each unlock flag is OR-ed, so once any policy enables it, the merged policy
                // keeps it enabled.
                if (clientAppSettings.unlockAppForEachRequestEnabled)
                    mergedClientAppSettings.unlockAppForEachRequestEnabled = true;

                if (clientAppSettings.unlockOnAppForegroundEnabled)
                    mergedClientAppSettings.unlockOnAppForegroundEnabled = true;

                if (clientAppSettings.unlockOnAppStartEnabled)
                    mergedClientAppSettings.unlockOnAppStartEnabled = true;
            }
        }
        // Null only when the list was empty.
        return mergedPolicy;
    }
}
