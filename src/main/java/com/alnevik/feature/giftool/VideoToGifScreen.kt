package com.alnevik.feature.giftool

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.ToolScreen
import com.alnevik.ui.rememberPicker

/**
 * Makes a GIF of the first 3 s of the picked video, 480 px wide at most, in Downloads.
 */
@Composable
fun VideoToGifScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Uri?>(null) }
    ToolScreen(
        title = "视频转gif",
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.toString(),
        run = source?.let { uri ->
            { onProgress -> "已保存：" + VideoToGifConverter(context).convert(uri, onProgress = onProgress) }
        }
    )
}
