package com.brararix.kmp.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.singleWindowApplication
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.compose.interpolated.DimenInterpolated
import com.brararix.kmp.compose.interpolated.InterpolatedSp
import com.brararix.kmp.core.currentScreenConfiguration

/**
 * One window sized by the library: a box and a text whose sizes follow the window. Each change of
 * the values is printed as one line, so a run can be read without looking at the screen.
 */
fun main() = singleWindowApplication(title = "BraraRix interpolated sizes") {
    val boxSize = remember { DimenInterpolated(120.dp).screen(DpQualifier.SMALL_WIDTH, 600, 200.dp) }
    val textSize = remember { InterpolatedSp(16).screen(UiModeType.NORMAL, DpQualifier.WIDTH, 900, 22) }
    val window = currentScreenConfiguration()
    val line = "window ${window.screenWidthDp} x ${window.screenHeightDp} dp: isdp=${boxSize.isdp} " +
        "ihdp=${boxSize.ihdp} issp=${textSize.issp} isem=${textSize.isem}"
    LaunchedEffect(line) { println(line) }
    Column(Modifier.fillMaxSize().background(Color(0xFF202830))) {
        Box(Modifier.size(boxSize.isdp).background(Color(0xFF3D8BD9)))
        BasicText(line, style = TextStyle(color = Color.White, fontSize = textSize.issp))
    }
}
