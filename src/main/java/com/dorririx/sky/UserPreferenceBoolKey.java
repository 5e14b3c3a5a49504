/*
 * Names the boolean user preference keys, grouped by comments into general, player-settings and
 * device-capability entries. The enum holds only constant names, with no stored values or
 * defaults.
 */
package com.dorririx.sky;

enum UserPreferenceBoolKey
{
    /**
     * These four entries come before the first group comment and belong to no labelled group.
     */
    kUserPreference_AskedToEnableHighResScreenshots,
    kUserPreference_EnableHighResScreenshots,
    kUserPreference_ParentalDisableChat,
    kUserPreference_ParentalDisableShop,

    // Player settings
    kUserPreference_ProControls,
    kUserPreference_LeftHanded,
    kUserPreference_MixedCameraMode,
    kUserPreference_InvertCamera,
    kUserPreference_InvertFlight,

    // Device capabilities
    kUserPreference_DeviceCapability_HdrEnabled,
    kUserPreference_DeviceCapability_RetinaEnabled,
    kUserPreference_DeviceCapability_HighQualityAudio,
}
