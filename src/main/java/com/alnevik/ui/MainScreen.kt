/*
 * Draws the start menu: a title, then one full-width button per features entry in list order. Each
 * button reports its id through onFeatureClick.
 */
package com.alnevik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The ids and titles of the tools, in menu order. The ids are the ones AppNavigation matches.
 */
private val features = listOf(
    "video_info" to "视频信息",
    "video_convert" to "视频转码",
    "video_to_gif" to "视频转gif",
    "video_trimmer" to "视频裁剪",
    "live_photo" to "Live Photo",
    "video_to_audio" to "视频转音频",
    "video_merge" to "合并视频",
    "video_compress" to "视频压缩",
)

@Composable
fun MainScreen(onFeatureClick: (String) -> Unit) {
    // verticalScroll keeps all eight buttons reachable when the window is too short to show them.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("AlneVik 视频工具", style = MaterialTheme.typography.headlineSmall)
        // MainActivityTest finds these buttons by their titles, so renaming a title means updating
        // its entries list too.
        features.forEach { (id, title) ->
            Button(onClick = { onFeatureClick(id) }, modifier = Modifier.fillMaxWidth()) {
                Text(title)
            }
        }
    }
}
