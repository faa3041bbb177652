package com.alnevik.feature.audioextract

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.ToolScreen
import com.alnevik.ui.rememberPicker

@Composable
fun AudioExtractScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Uri?>(null) }
    ToolScreen(
        title = "视频转音频",
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.toString(),
        run = source?.let { uri -> { "已保存：" + AudioExtractor(context).extract(uri).displayName } }
    )
}
