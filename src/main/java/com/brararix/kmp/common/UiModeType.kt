package com.brararix.kmp.common

/**
 * The kind of device the UI runs on. A desktop window is NORMAL.
 */
enum class UiModeType { NORMAL, DESK, CAR, TELEVISION, APPLIANCE, WATCH, VR_HEADSET }
