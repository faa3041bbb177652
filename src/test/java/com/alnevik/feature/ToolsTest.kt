/*
 * Robolectric tests that drive the video tools screen through the test base's helpers. Each test
 * makes a video, may give the retriever metadata or frames, opens a tool by its label, picks the
 * inputs and checks the status text or the MediaStore item that was saved. Tests that need codecs,
 * which Robolectric lacks, expect the "失败：Codec exception" prefix, which shows the export was
 * reached.
 */
package com.alnevik.feature

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE as BITRATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION as DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT as VIDEO_FRAME_COUNT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT as VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION as VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH as VIDEO_WIDTH
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.alnevik.AppTest
import com.alnevik.feature.livephoto.writeMotionPhoto
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.util.DataSource

class ToolsTest : AppTest() {
    /** The folder and bytes of the item that MediaStore holds under that name (its fake may add an extension). */
    private fun saved(collection: Uri, name: String): Pair<String, ByteArray> {
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH)
        // The prefix pattern matches the name whatever extension follows, and only the first
        // matching row is read.
        context.contentResolver.query(collection, projection, "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf("$name%"), null)!!.use {
            it.moveToFirst()
            val uri = ContentUris.withAppendedId(collection, it.getLong(0))
            // Column 1 is RELATIVE_PATH, paired with the item's whole content read through its
            // content URI.
            return it.getString(1) to context.contentResolver.openInputStream(uri)!!.readBytes()
        }
    }

    /** The MIME type is not registered, so it shows as unknown. */
    @Test
    fun videoInfoShowsWhatTheRetrieverReads() {
        val uri = video()
        // 50 frames over 2000 ms gives the 25.0fps expected below, and the 2000 ms shows as 2.0s.
        metadata(uri, VIDEO_WIDTH to "320", VIDEO_HEIGHT to "240", DURATION to "2000", VIDEO_FRAME_COUNT to "50")
        // 800000 bits per second shows as 800 kbps.
        metadata(uri, VIDEO_ROTATION to "90", BITRATE to "800000")
        click("视频信息")
        pick(uri)
        click("开始")
        assertEquals(
            "分辨率：320x240\n时长：2.0s\n帧率：25.0fps\n旋转：90°\n码率：800 kbps\nMIME 类型：未知",
            await("分辨率")
        )
    }

    @Test
    fun livePhotoShowsTheInputSummary() {
        val uri = video()
        metadata(uri, VIDEO_WIDTH to "320", VIDEO_HEIGHT to "240", DURATION to "2000", VIDEO_FRAME_COUNT to "50")
        click("Live Photo")
        pick(uri)
        // Unlike the video info text, the summary shows the frame rate without a decimal, as
        // 25fps.
        assertEquals("$uri\n320x240 | 2.0s | 25fps", await("$uri\n3"))
    }

    /** The JPEG decodes, and its XMP names the offset, counted from the end, of the MP4's bytes. */
    @Test
    fun motionPhotoIsTheCoverThenTheMp4() {
        val cover = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val mp4 = File(video().path!!)
        val output = File(context.cacheDir, "photo.jpg")
        // Returns the MicroVideoOffset that is written into the XMP.
        val offset = writeMotionPhoto(cover.toByteArray(), mp4, output)
        val bytes = output.readBytes()
        // The offset counts from the end, so it equals the MP4's length when the MP4 is appended
        // last.
        assertEquals(mp4.length(), offset)
        assertEquals(32, ImageIO.read(output).width)
        // ISO_8859_1 maps each byte to one char, so the binary can be searched for the XMP text.
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("GCamera:MicroVideoOffset=\"$offset\""))
        assertArrayEquals(mp4.readBytes(), bytes.copyOfRange(bytes.size - offset.toInt(), bytes.size))
    }

    /** A 256-colour gradient, every channel a multiple of 8, which the palette holds exactly. */
    @Test
    fun gifDecodesToTheFramesPixelForPixel() {
        val uri = video()
        metadata(uri, DURATION to "400")
        // Red is x/2*8 (32 values, 0 to 248) and green is y/6*32 (8 values, 0 to 224), so there
        // are 256 colours. For example, index 130 is x=2, y=2: red 8, green 0.
        val pixels = IntArray(64 * 48) { Color.rgb(it % 64 / 2 * 8, it / 64 / 6 * 32, 64) }
        // Five frames 80,000 µs apart fill the 400 ms duration.
        repeat(5) { addFrame(DataSource.toDataSource(context, uri), it * 80_000L, Bitmap.createBitmap(pixels, 64, 48, Bitmap.Config.ARGB_8888)) }
        click("视频转gif")
        pick(uri)
        val gif = context.contentResolver.openInputStream(Uri.parse(start().removePrefix("已保存：")))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(gif)
        // true makes the reader scan the whole stream to count frames.
        assertEquals(5, reader.getNumImages(true))
        val frame = reader.read(4)
        assertEquals(64 to 48, frame.width to frame.height)
        // Equality is exact because each colour fits in the palette unchanged.
        assertArrayEquals(pixels, frame.getRGB(0, 0, 64, 48, null, 0, 64))

        // Past 256 colours, the palette keeps the most frequent: here the blue after 320 rarer ones.
        val many = video("many.mp4")
        metadata(many, DURATION to "80")
        val blue = Color.rgb(0, 0, 248)
        // The first 320 pixels are each a distinct colour (green reaches 72). The other 2752 of
        // the 3072 pixels are blue.
        val mixed = IntArray(64 * 48) { if (it < 320) Color.rgb(it % 32 * 8, it / 32 * 8, 0) else blue }
        addFrame(DataSource.toDataSource(context, many), 0, Bitmap.createBitmap(mixed, 64, 48, Bitmap.Config.ARGB_8888))
        // Goes back to the tool list before the tool is opened again.
        click("返回")
        click("视频转gif")
        pick(many)
        val image = ImageIO.read(context.contentResolver.openInputStream(Uri.parse(start().removePrefix("已保存："))))
        // Pixel (0,47) is index 3008, past the first 320, so it is blue.
        assertEquals(blue, image.getRGB(0, 47))
    }

    @Test
    fun convertSavesAnMp4InMovies() {
        click("视频转码")
        pick(video())
        val name = start().removePrefix("已保存：")
        // The name is the prefix, then eight digits, an underscore and six digits.
        assertTrue(name, name.matches(Regex("AlneVik_Convert_\\d{8}_\\d{6}\\.mp4")))
        val (folder, bytes) = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name)
        assertEquals("Movies", folder)
        // Bytes 4 to 7 of an MP4 hold the type of its first box.
        assertEquals("ftyp", String(bytes, 4, 4))
    }

    /** The default muxer refuses VP8 in Transformer.Builder.build(); WebmMuxer takes it to the export. */
    @Test
    fun webmReachesTheExport() {
        click("视频转码")
        click("WEBM (VP8)")
        pick(video())
        assertTrue(start().startsWith("失败：Codec exception"))
    }

    @Test
    fun audioExtractionSavesOnlyTheSound() {
        click("视频转音频")
        pick(video())
        val (folder, bytes) = saved(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, start().removePrefix("已保存："))
        // Box names are searched as ISO_8859_1 text: mp4a is the AAC audio entry and avc1 the
        // H.264 video entry.
        val boxes = String(bytes, Charsets.ISO_8859_1)
        assertEquals("Music", folder)
        assertTrue(boxes.contains("mp4a") && !boxes.contains("avc1"))
    }

    /** A merge needs codecs, which Robolectric lacks: it ends in the export's error. */
    @Test
    fun mergeJoinsTwoOrMoreInOrder() {
        click("合并视频")
        val (a, b) = video("a.mp4") to video("b.mp4")
        pick(a)
        // One clip is not enough, so start stays disabled.
        rule.onNodeWithText("开始").assertIsNotEnabled()
        pick(a, b)
        // The list numbers the clips in the order they were picked.
        rule.onNodeWithText("1. $a\n2. $b").assertExists()
        assertTrue(start().startsWith("失败：Codec exception"))
    }

    /** Only a bit rate makes the export re-encode the video; a transmux would save a file here. */
    @Test
    fun compressReencodesTheVideo() {
        click("视频压缩")
        click("低 (1 Mbps)")
        pick(video())
        // The failure happens at a video decoder, so the video was decoded for re-encoding and not
        // copied.
        assertTrue(start().startsWith("失败：Codec exception: CodecInfo{type=VideoDecoder"))
    }
}
