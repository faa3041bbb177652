/*
 * Fixed output choices, each pairing a display label with a target pixel size and frame rate; all
 * are 16:9 landscape.
 */
package com.alnevik.feature.livephoto

enum class LivePhotoPreset(
    val label: String,
    val width: Int,
    val height: Int,
    val frameRate: Int
) {
    FHD_60("1080p 60fps", 1920, 1080, 60),
    FHD_120("1080p 120fps", 1920, 1080, 120),
    QHD_60("2K 60fps", 2560, 1440, 60),
    QHD_120("2K 120fps", 2560, 1440, 120),
    UHD_60("4K 60fps", 3840, 2160, 60),
    UHD_120("4K 120fps", 3840, 2160, 120)
}
