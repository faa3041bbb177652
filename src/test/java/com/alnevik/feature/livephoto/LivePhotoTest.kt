package com.alnevik.feature.livephoto

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import com.alnevik.AppTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.util.DataSource

class LivePhotoTest : AppTest() {
    @Test
    fun showsTheInputSummary() {
        val uri = video()
        val source = DataSource.toDataSource(context, uri)
        addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "320")
        addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "240")
        addMetadata(source, METADATA_KEY_DURATION, "2000")
        addMetadata(source, METADATA_KEY_VIDEO_FRAME_COUNT, "50")
        click("Live Photo")
        pick(uri)
        assertEquals("$uri\n320x240 | 2.0s | 25fps", await("$uri\n3"))
    }

    /** The JPEG decodes, and its XMP names the offset, counted from the end, of the MP4's bytes. */
    @Test
    fun motionPhotoIsTheCoverThenTheMp4() {
        val cover = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val mp4 = File(video().path!!)
        val output = File(context.cacheDir, "photo.jpg")
        val offset = writeMotionPhoto(cover.toByteArray(), mp4, output)
        val bytes = output.readBytes()
        assertEquals(mp4.length(), offset)
        assertEquals(32, ImageIO.read(output).width)
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("GCamera:MicroVideoOffset=\"$offset\""))
        assertArrayEquals(mp4.readBytes(), bytes.copyOfRange(bytes.size - offset.toInt(), bytes.size))
    }
}
