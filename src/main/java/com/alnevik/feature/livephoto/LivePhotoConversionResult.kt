/*
 * Reports a finished conversion: output Uri, display name, motion-photo offset, effective duration
 * in milliseconds and the preset used.
 */
package com.alnevik.feature.livephoto

import android.net.Uri

data class LivePhotoConversionResult(
    val outputUri: Uri,
    val displayName: String,
    val motionPhotoOffset: Long,
    val effectiveDurationMs: Long,
    val outputPreset: LivePhotoPreset
)
