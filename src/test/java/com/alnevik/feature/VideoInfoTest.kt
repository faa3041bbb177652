package com.alnevik.feature

import android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import com.alnevik.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.util.DataSource

class VideoInfoTest : AppTest() {
    /** The MIME type is not registered, so it shows as unknown. */
    @Test
    fun showsWhatTheRetrieverReads() {
        val uri = video()
        val source = DataSource.toDataSource(context, uri)
        addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "320")
        addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "240")
        addMetadata(source, METADATA_KEY_DURATION, "2000")
        addMetadata(source, METADATA_KEY_VIDEO_FRAME_COUNT, "50")
        addMetadata(source, METADATA_KEY_VIDEO_ROTATION, "90")
        addMetadata(source, METADATA_KEY_BITRATE, "800000")
        click("视频信息")
        pick(uri)
        click("开始")
        assertEquals(
            "分辨率：320x240\n时长：2.0s\n帧率：25.0fps\n旋转：90°\n码率：800 kbps\nMIME 类型：未知",
            await("分辨率")
        )
    }
}
