/*
 * Runs two menu tests in a w360dp-h640dp configuration. One checks that every title shows and
 * renders the window to a PNG. The other opens each entry in turn and checks that 返回 brings the
 * menu back.
 */
package com.alnevik

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw paint real pixels, so the saved PNG shows the menu.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class MainActivityTest : AppTest() {
    private val entries = listOf("视频信息", "视频转码", "视频转gif", "视频裁剪", "Live Photo", "视频转音频", "合并视频", "视频压缩")

    /** The start: the menu shows every tool. Also saves what it shows as target/menu.png. */
    @Test
    fun showsTheMenu() {
        entries.forEach { rule.onNodeWithText(it).assertExists() }
        val view = context.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/menu.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun eachEntryOpensItsScreenAndBackReturns() {
        entries.forEach { entry ->
            click(entry)
            rule.onNodeWithText(entry).assertExists()
            // The first other title must be gone, which shows the menu was replaced and not drawn
            // over.
            rule.onNodeWithText(entries.first { it != entry }).assertDoesNotExist()
            // 视频裁剪 is the only entry checked for its placeholder text.
            if (entry == "视频裁剪") rule.onNodeWithText("视频裁剪功能即将上线").assertExists()
            click("返回")
            entries.forEach { rule.onNodeWithText(it).assertExists() }
        }
    }
}
