/*
 * Hosts the whole UI in one activity and switches between the home menu and individual tool
 * screens without a navigation library. onCreate hands composition to AppNavigation, which keeps
 * the current Screen in Compose state. MainScreen reports a feature id, which becomes
 * Screen.Feature, and that id string picks which tool screen to draw. Every tool screen gets an
 * onBack lambda that sets the state back to Screen.Main, so recomposition returns to the menu.
 * There is no back stack: only one level, the menu or a single feature, exists at a time.
 */
package com.alnevik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.alnevik.feature.audioextract.AudioExtractScreen
import com.alnevik.feature.convert.VideoConvertScreen
import com.alnevik.feature.giftool.VideoToGifScreen
import com.alnevik.feature.livephoto.LivePhotoScreen
import com.alnevik.feature.merge.VideoMergeScreen
import com.alnevik.feature.videocutter.VideoCompressScreen
import com.alnevik.feature.videoinfo.VideoInfoScreen
import com.alnevik.ui.MainScreen
import com.alnevik.ui.PlaceholderScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppNavigation()
        }
    }
}

@Composable
fun AppNavigation() {
    // Plain remember keeps the screen only while this composition lives and does not save it in
    // the Bundle, so recreating the activity, such as on rotation, starts again at Screen.Main.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Main) }

    // Copying the state into a local val lets the is Screen.Feature branch smart-cast and read id,
    // which a delegated var would not allow.
    when (val screen = currentScreen) {
        is Screen.Main -> {
            MainScreen(
                onFeatureClick = { featureId ->
                    currentScreen = Screen.Feature(featureId)
                }
            )
        }
        is Screen.Feature -> {
            when (screen.id) {
                // 情况1：视频信息
                "video_info" -> {
                    VideoInfoScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况2：视频转码
                "video_convert" -> {
                    VideoConvertScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况3：视频转gif
                "video_to_gif" -> {
                    VideoToGifScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况4：视频裁剪
                "video_trimmer" -> {
                    PlaceholderScreen(
                        title = "视频裁剪",
                        description = "视频裁剪功能即将上线",
                        onBack = { currentScreen = Screen.Main }
                    )
                }
                // Live Photo
                "live_photo" -> {
                    LivePhotoScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况5：视频转音频
                "video_to_audio" -> {
                    AudioExtractScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况6：合并视频
                "video_merge" -> {
                    VideoMergeScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                // 情况7：视频压缩
                "video_compress" -> {
                    VideoCompressScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
                else -> {
                    // Any id not matched above, for example an empty string, also opens
                    // LivePhotoScreen.
                    LivePhotoScreen(onBack = {
                        currentScreen = Screen.Main
                    })
                }
            }
        }
    }
}
