/*
 * Names the string user preference keys, followed by a labelled group of device-capability
 * entries.
 */
package com.dorririx.sky;

enum UserPreferenceStringKey
{
    kUserPreference_Version,
    kUserPreference_UserId,
    kUserPreference_LastSessionId,
    kUserPreference_QualityMode,
    kUserPreference_AccountLinkPromptDismissedEpoch,

    // Device capabilities
    kUserPreference_DeviceCapability_HashId,
    kUserPreference_DeviceCapability_GpuRating,
}
