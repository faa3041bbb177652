/*
 * Bundles one conversion's inputs; unless set, the clip runs five seconds from 0 ms with no cover
 * image.
 */
package com.alnevik.feature.livephoto

import android.net.Uri

data class LivePhotoConversionRequest(
    val sourceUri: Uri,
    val preset: LivePhotoPreset,
    val coverImageUri: Uri? = null,
    val lengthSeconds: Int = 5,
    val startPositionMs: Long = 0L
)
