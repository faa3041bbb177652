/*
 * Keeps its own list of picked videos and gives ToolScreen a multi-select picker in place of the
 * single one. The list is shown numbered from 1 and passed whole to VideoMerger with the progress
 * callback.
 */
package com.alnevik.feature.merge

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alnevik.ui.ToolScreen

/**
 * Joins the picked videos in the order listed; a merge needs two of them at least.
 */
@Composable
fun VideoMergeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var sources by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        // An empty result, such as a cancelled pick, keeps the previous list. A new pick replaces
        // the list instead of adding to it.
        if (it.isNotEmpty()) sources = it
    }
    ToolScreen(
        title = "合并视频",
        onBack = onBack,
        onPick = { picker.launch("video/*") },
        picked = sources.takeIf { it.isNotEmpty() }
            ?.withIndex()?.joinToString("\n") { (i, uri) -> "${i + 1}. $uri" },
        run = if (sources.size < 2) null else { onProgress ->
            "已保存：" + VideoMerger(context).merge(VideoMerger.MergeRequest(sources), onProgress).displayName
        }
    )
}
