package com.brararix.kmp.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import com.brararix.kmp.common.UiModeType
import kotlin.math.min

/**
 * The current window's context, from the host's density and window size. It is handed to
 * DimenCache as well, so that InterpolatedFactors.scale reads this window's scale.
 */
@Composable
fun localBraraRixContext(): BraraRixContext {
    val density = LocalDensity.current.density
    val size = LocalWindowInfo.current.containerSize
    val context = remember(size, density) {
        val width = size.width / density
        val height = size.height / density
        // Orientation codes: 2 = landscape, 1 = portrait; a square window counts as portrait.
        BraraRixContext(ScreenConfiguration(width, height, min(width, height), if (width > height) 2 else 1), density)
    }
    DimenCache.metricsFor(context)
    return context
}

/** The current window's screen configuration. */
@Composable
fun currentScreenConfiguration(): ScreenConfiguration = localBraraRixContext().configuration

/** The current window's UI mode type. */
val currentUiModeType: UiModeType
    @Composable get() = DimenCache.getCachedUiModeType(localBraraRixContext())

/** A remember key that changes whenever one of the inputs an entry match reads changes. */
internal fun scaledEntryRememberStamp(
    uiModeTypeOrdinalPart: Int,
    configuration: ScreenConfiguration,
    aspectRatio: Float,
    ignoreMultiWindows: Boolean
): Any = listOf(uiModeTypeOrdinalPart, configuration, aspectRatio, ignoreMultiWindows)
