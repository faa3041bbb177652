package com.alnevik

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.util.DataSource

/**
 * Runs the app as its users do: MainActivity, a menu entry, the system picker answered with a Uri.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val context get() = rule.activity

    /** The test video as a file:// Uri, which a Transformer reads directly. */
    fun video(name: String = "video.mp4"): Uri {
        val file = File(context.cacheDir, name)
        javaClass.getResourceAsStream("/video.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    /** Registers what Robolectric's MediaMetadataRetriever reads of uri, by key. */
    fun metadata(uri: Uri, vararg values: Pair<Int, String>) {
        values.forEach { (key, value) -> addMetadata(DataSource.toDataSource(context, uri), key, value) }
    }

    fun click(text: String) {
        rule.onNodeWithText(text).performClick()
    }

    /** Clicks 选择视频 and answers the picker with the uris, in order. */
    fun pick(vararg uris: Uri) {
        click("选择视频")
        val activity = shadowOf(rule.activity)
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** Pumps the main looper until a text starting with one of the prefixes shows; returns it. */
    fun await(vararg prefixes: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                .firstOrNull { text -> prefixes.any { text.startsWith(it) } }
                ?.let { return it }
            Thread.sleep(1)
        }
        throw AssertionError("nothing shows that starts with ${prefixes.toList()}")
    }

    /** Starts the tool and returns what it shows when it ends: the saved name or the error. */
    fun start(): String {
        click("开始")
        return await("已保存：", "失败：")
    }
}
