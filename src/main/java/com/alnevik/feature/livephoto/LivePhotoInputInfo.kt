/*
 * Holds optional measured properties of an input video and formats them into one summary line,
 * using fixed placeholder text when size or duration is missing.
 */
package com.alnevik.feature.livephoto

data class LivePhotoInputInfo(
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val frameRate: Float?,
    val rotationDegrees: Int?
) {
    fun getSummary(): String {
        val res = if (width != null && height != null) "${width}x${height}" else "未知分辨率"
        val dur = if (durationMs != null) String.format("%.1fs", durationMs / 1000f) else "未知时长"
        // A null or non-positive rate drops this segment entirely; 29.97 becomes "30fps".
        val fps = if (frameRate != null && frameRate > 0) String.format("%.0ffps", frameRate) else ""
        return buildString {
            append(res)
            append(" | ")
            append(dur)
            if (fps.isNotEmpty()) {
                append(" | ")
                append(fps)
            }
        }
    }
}
