package com.alnevik.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The frame every tool screen shares: title, back, the video picker, the tool's options, one start
 * control, progress while it runs, then what run returned or the error's message.
 *
 * run is null until the screen has what it needs, which keeps the start control disabled. It runs
 * in this screen's coroutine scope, on the main thread; the progress bar is determinate once run
 * reports progress.
 */
@Composable
fun ToolScreen(
    title: String,
    onBack: () -> Unit,
    onPick: () -> Unit,
    picked: String?,
    run: (suspend (onProgress: (Float) -> Unit) -> String)?,
    options: @Composable () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var outcome by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onPick, enabled = !running) { Text("选择视频") }
        Text(picked ?: "未选择视频")
        options()
        Button(
            onClick = {
                scope.launch {
                    running = true
                    progress = null
                    outcome = try {
                        run!! { progress = it }
                    } catch (e: Exception) {
                        "失败：${e.message ?: e}"
                    }
                    running = false
                }
            },
            enabled = run != null && !running
        ) { Text("开始") }
        if (running) {
            progress?.let { LinearProgressIndicator(progress = { it }) } ?: LinearProgressIndicator()
        }
        Text(outcome)
    }
}

/** A ToolScreen over one picked video, which run is given. */
@Composable
fun VideoToolScreen(
    title: String,
    onBack: () -> Unit,
    options: @Composable () -> Unit = {},
    run: suspend (video: Uri, onProgress: (Float) -> Unit) -> String,
) {
    var source by remember { mutableStateOf<Uri?>(null) }
    ToolScreen(
        title = title,
        onBack = onBack,
        onPick = rememberPicker { source = it },
        picked = source?.toString(),
        run = source?.let { uri -> { onProgress -> run(uri, onProgress) } },
        options = options
    )
}

/** One choice of a set, as a radio button with its label. */
@Composable
fun OptionRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

/** Opens the system picker for one item of the given type; a cancelled pick changes nothing. */
@Composable
fun rememberPicker(type: String = "video/*", onPicked: (Uri) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onPicked)
    }
    return { launcher.launch(type) }
}
