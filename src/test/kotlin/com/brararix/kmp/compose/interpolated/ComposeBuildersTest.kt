/*
 * Composes the builders headless in windows of a given pixel size, density and font scale, and
 * compares what they read with the dp() blend. inWindow renders one frame of an ImageComposeScene,
 * keeps the value the content returned, and closes the scene even when rendering throws.
 */
package com.brararix.kmp.compose.interpolated

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.interpolated.InterpolatedFactors
import kotlin.test.Test
import kotlin.test.assertEquals

class ComposeBuildersTest {
    /** Composes [read] headless in a window of the given size in px and returns what it read. */
    private fun <T> inWindow(widthPx: Int, heightPx: Int, density: Float = 2f, fontScale: Float = 1f, read: @Composable () -> T): T {
        var result: T? = null
        val scene = ImageComposeScene(widthPx, heightPx, Density(density, fontScale)) { result = read() }
        try {
            scene.render()
        } finally {
            scene.close()
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The blend worked out by hand for one axis in dp. */
    private fun dp(base: Float, axisDp: Float) = base + (base * axisDp / 300f - base) * 0.5f

    private fun near(expected: Float, actual: Float) = assertEquals(expected, actual, 1e-3f)

    @Test
    fun interpolatedFactorsScaleFollowsTheComposedWindow() {
        // 800 x 1600 px at density 2 is 400 x 800 dp: smallest width 400.
        near(1f + (400f / 300f - 1f) * 0.5f, inWindow(800, 1600) { DimenInterpolated(16.dp).isdp; InterpolatedFactors.scale })
        // 2400 x 1200 px is 1200 x 600 dp, so the smallest width of 600 gives a scale of 1.5.
        near(1f + (600f / 300f - 1f) * 0.5f, inWindow(2400, 1200) { DimenInterpolated(16.dp).isdp; InterpolatedFactors.scale })
    }

    @Test
    fun dimenInterpolatedBaseGettersScaleForTheWindow() {
        val values = inWindow(800, 1600) {
            DimenInterpolated(16.dp).run { listOf(isdp.value, ihdp.value, iwdp.value, isdpPx, ihdpPx, iwdpPx) }
        }
        near(dp(16f, 400f), values[0])
        near(dp(16f, 800f), values[1])
        near(dp(16f, 400f), values[2])
        // The px getters are the dp values times density 2.
        near(dp(16f, 400f) * 2f, values[3])
        near(dp(16f, 800f) * 2f, values[4])
        near(dp(16f, 400f) * 2f, values[5])
    }

    @Test
    fun dimenInterpolatedScreenOverridesFollowTheirRules() {
        val base = DimenInterpolated(16.dp)
        // Portrait is 400 x 800 dp and landscape 800 x 400 dp, so both have a smallest width of
        // 400.
        val (portrait, landscape) = listOf(800 to 1600, 1600 to 800).map { (w, h) ->
            inWindow(w, h) {
                listOf(
                    // Added lowest priority first: the UI mode entry (2) beats threshold (3) and orientation (4).
                    base.screen(Orientation.DEFAULT, 50.dp).screen(DpQualifier.SMALL_WIDTH, 300, 20.dp)
                        .screen(UiModeType.NORMAL, 30.dp).isdp.value,
                    // The highest threshold reached wins; 600 is not reached.
                    base.screen(DpQualifier.SMALL_WIDTH, 300, 20).screen(DpQualifier.SMALL_WIDTH, 600, 60)
                        .screen(DpQualifier.SMALL_WIDTH, 350, 35).isdp.value,
                    base.screen(Orientation.LANDSCAPE, 70.dp).isdp.value,
                    base.screen(UiModeType.NORMAL, 16.dp, finalQualifierResolver = DpQualifier.HEIGHT).isdp.value,
                    base.screen(UiModeType.TELEVISION, 99.dp).screen(UiModeType.NORMAL, DpQualifier.HEIGHT, 400, customValue = 40.dp).isdpPx
                )
            }
        }
        near(dp(30f, 400f), portrait[0])
        // 350 is the highest threshold at or below 400, so the value 35 is used.
        near(dp(35f, 400f), portrait[1])
        near(dp(16f, 400f), portrait[2])
        near(dp(70f, 400f), landscape[2])
        // finalQualifierResolver HEIGHT makes the NORMAL override read the height, which is 800 in
        // portrait and 400 in landscape.
        near(dp(16f, 800f), portrait[3])
        near(dp(16f, 400f), landscape[3])
        // The TELEVISION entry does not match this NORMAL window. The NORMAL entry with height at
        // least 400 gives 40 dp, times density 2 in px.
        near(dp(40f, 400f) * 2f, portrait[4])
    }

    @Test
    fun interpolatedSpAppliesTheFontScaleOnlyWhereAsked() {
        val values = inWindow(800, 1600, fontScale = 1.5f) {
            val sp = InterpolatedSp(16)
            listOf(
                sp.issp.value, sp.isem.value, sp.ihsp.value, sp.isspPx, sp.isemPx,
                sp.screen(UiModeType.NORMAL, 20, fontScale = false).issp.value
            )
        }
        near(dp(16f, 400f), values[0])
        // issp keeps the blend, which Compose then draws times 1.5. isem is expected divided by
        // 1.5, so that it draws at the blend size.
        near(dp(16f, 400f) / 1.5f, values[1])
        near(dp(16f, 800f), values[2])
        // In px the relation flips: isspPx includes the font scale and isemPx leaves it out.
        near(dp(16f, 400f) * 2f * 1.5f, values[3])
        near(dp(16f, 400f) * 2f, values[4])
        // The override with fontScale = false is expected divided by 1.5, like isem.
        near(dp(20f, 400f) / 1.5f, values[5])
    }
}
