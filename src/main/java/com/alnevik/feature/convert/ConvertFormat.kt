/*
 * Output formats a conversion can target, each pairing a label, the video codec MIME type and the
 * file extension.
 */
package com.alnevik.feature.convert

import androidx.media3.common.MimeTypes

enum class ConvertFormat(
    val label: String,
    val mimeType: String,
    val extension: String,
) {
    MP4("MP4 (H.264)", MimeTypes.VIDEO_H264, "mp4"),
    /**
     * MOV shares MP4's H.264 codec, so only its extension differs and the default muxer writes it.
     */
    MOV("MOV (H.264)", MimeTypes.VIDEO_H264, "mov"),
    WEBM("WEBM (VP8)", MimeTypes.VIDEO_VP8, "webm"),
}
