package com.brararix.kmp.core

import com.brararix.kmp.common.UiModeType

/**
 * Everything the Number extensions read about the host: its screen, its density in px per dp,
 * its UI mode type and whether the app shares the screen in multi-window mode.
 */
class BraraRixContext(
    val configuration: ScreenConfiguration,
    val density: Float,
    val uiModeType: UiModeType = UiModeType.NORMAL,
    val isInMultiWindowMode: Boolean = false
)
