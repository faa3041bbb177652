package com.alnevik.feature.giftool

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoToGifConverter(private val context: Context) {

    suspend fun convert(
        videoUri: Uri,
        startMs: Long = 0L,
        durationMs: Long = 3000L,
        targetWidth: Int = 480,
        onProgress: (Float) -> Unit = {}
    ): Uri = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, videoUri)

        val videoDuration = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION
        )?.toLong() ?: durationMs

        // Clamps the length to what remains after startMs. For example, a 2000 ms video with
        // startMs 500 gives 1500 ms, which makes 18 frames at 80 ms each. If startMs is past the
        // end, the result is negative and the next line still requests one frame.
        val actualDuration = minOf(durationMs, videoDuration - startMs)
        val frameInterval = 80L // ~12.5fps for GIF
        val totalFrames = (actualDuration / frameInterval).toInt().coerceAtLeast(1)

        val frames = mutableListOf<Bitmap>()
        for (i in 0 until totalFrames) {
            // The retriever takes microseconds. For example, startMs 500 at i = 3 gives 740 ms,
            // which is 740000 µs.
            val timeUs = (startMs + i * frameInterval) * 1000
            // OPTION_CLOSEST decodes the frame at timeUs itself, not the nearest sync frame.
            val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
            bitmap?.let { bmp ->
                val scaled = if (bmp.width > targetWidth) {
                    val ratio = targetWidth.toFloat() / bmp.width
                    // Keeps the aspect ratio. For example, 1920×1080 gives a ratio of 0.25, so the
                    // frame becomes 480×270.
                    Bitmap.createScaledBitmap(bmp, targetWidth, (bmp.height * ratio).toInt(), true)
                } else bmp
                frames.add(scaled)
                // Only the unscaled source is recycled here; whichever bitmap went into frames
                // must stay alive for encoding.
                if (bmp != scaled) bmp.recycle()
            }
            // Reports i/n, so progress climbs toward 1 but never reaches it.
            onProgress(i.toFloat() / totalFrames)
        }
        retriever.release()

        // Encode GIF using simple encoder
        val gifBytes = encodeGifSimple(frames, frameDelayMs = frameInterval.toInt())
        // Recycling waits until after encoding, because the encoder reads the pixels of every
        // frame.
        frames.forEach { it.recycle() }

        val fileName = "GIF_${System.currentTimeMillis()}.gif"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/gif")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val outputUri = context.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
        ) ?: throw IllegalStateException("无法创建输出文件")

        context.contentResolver.openOutputStream(outputUri)?.use { out ->
            out.write(gifBytes)
        }

        outputUri
    }

    /**
     * Simple GIF89a encoder - no external dependencies.
     * Encodes Bitmap frames into animated GIF bytes.
     */
    private fun encodeGifSimple(frames: List<Bitmap>, frameDelayMs: Int): ByteArray {
        val out = ByteArrayOutputStream()

        // GIF Header
        out.write("GIF89a".toByteArray())

        // Every frame is read at the first frame's size, so the list must be non-empty and each
        // frame at least w×h.
        val w = frames[0].width
        val h = frames[0].height

        // Logical Screen Descriptor
        out.write(w and 0xFF)          // Width LSB
        out.write((w shr 8) and 0xFF)  // Width MSB
        out.write(h and 0xFF)          // Height LSB
        out.write((h shr 8) and 0xFF)  // Height MSB
        // Declares exactly 256 table entries, so buildColorTable pads its result to 256.
        out.write(0xF7)                // Global Color Table flag + 256 colors (7 = 2^(7+1))
        out.write(0)                   // Background color index
        out.write(0)                   // Pixel aspect ratio

        // Global Color Table - build a generic palette
        // Use 256-color palette built from the pixels of all frames
        val globalPalette = buildColorTable(frames)
        for (c in globalPalette) {
            out.write((c shr 16) and 0xFF) // R
            out.write((c shr 8) and 0xFF)  // G
            out.write(c and 0xFF)          // B
        }

        // Integer division truncates, so 80 ms becomes 8 centiseconds.
        val frameDelayCs = frameDelayMs / 10 // GIF uses centiseconds

        for ((idx, bmp) in frames.withIndex()) {
            val pixels = IntArray(w * h)
            bmp.getPixels(pixels, 0, w, 0, 0, w, h)

            // Graphic Control Extension
            out.write(0x21) // Extension intro
            out.write(0xF9) // GCE label
            out.write(4)    // Block size
            out.write(if (idx < frames.size - 1) 0x02 else 0x00) // Packed fields: user input flag on all but the last frame
            out.write(frameDelayCs and 0xFF)
            out.write((frameDelayCs shr 8) and 0xFF)
            out.write(0) // Transparent color index
            out.write(0) // Block terminator

            // Image Descriptor
            out.write(0x2C) // Image separator
            out.write(0); out.write(0) // Left
            out.write(0); out.write(0) // Top
            out.write(w and 0xFF); out.write((w shr 8) and 0xFF)
            out.write(h and 0xFF); out.write((h shr 8) and 0xFF)
            out.write(0) // No local color table

            // Quantize pixels to palette
            val indexed = ByteArray(w * h)
            for (i in 0 until w * h) {
                val p = pixels[i]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // Find nearest palette color
                var bestIdx = 0
                var bestDist = Int.MAX_VALUE
                for (ci in globalPalette.indices) {
                    val cr = (globalPalette[ci] shr 16) and 0xFF
                    val cg = (globalPalette[ci] shr 8) and 0xFF
                    val cb = globalPalette[ci] and 0xFF
                    // Squared RGB distance. The strict comparison keeps the lowest index on ties.
                    val dist = (r - cr) * (r - cr) + (g - cg) * (g - cg) + (b - cb) * (b - cb)
                    if (dist < bestDist) { bestDist = dist; bestIdx = ci }
                }
                indexed[i] = bestIdx.toByte()
            }

            // LZW encode
            val minCodeSize = 8
            // A code size of 8 matches the 256-entry palette, so the clear code is 256 and EOI is
            // 257.
            out.write(minCodeSize)
            // Write in sub-blocks of max 255 bytes
            val lzwBytes = lzwEncode(indexed, minCodeSize).toByteArray()
            var offset = 0
            while (offset < lzwBytes.size) {
                // Each sub-block's length fits in one byte, so a block holds at most 255 data
                // bytes.
                val blockSize = minOf(255, lzwBytes.size - offset)
                out.write(blockSize)
                out.write(lzwBytes, offset, blockSize)
                offset += blockSize
            }
            out.write(0) // Block terminator
        }

        // GIF trailer
        out.write(0x3B)

        return out.toByteArray()
    }

    /** Build a 256-color palette from the frames' pixels using simple quantization */
    private fun buildColorTable(frames: List<Bitmap>): List<Int> {
        val colors = mutableMapOf<Int, Int>()
        for (bmp in frames) {
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            for (i in pixels.indices) {
                val p = pixels[i]
                // Reduce to 5-bit per channel for palette
                val r = ((p shr 16) and 0xFF) shr 3
                val g = ((p shr 8) and 0xFF) shr 3
                val b = (p and 0xFF) shr 3
                colors.merge((r shl 18) or (g shl 9) or b, 1, Int::plus)
            }
        }
        // Keep the 256 most frequent reduced colors, convert them back to RGB and fill to 256
        val result = colors.entries.sortedByDescending { it.value }.take(256).map { (c, _) ->
            val r = ((c shr 18) and 0x3F) shl 3
            val g = ((c shr 9) and 0x3F) shl 3
            val b = (c and 0x3F) shl 3
            (r shl 16) or (g shl 8) or b
        }.toMutableList()
        // Pad to 256
        while (result.size < 256) result.add(0)
        return result
    }

    /** LZW encode indexed pixel data for GIF */
    private fun lzwEncode(data: ByteArray, minCodeSize: Int): List<Byte> {
        val clearCode = 1 shl minCodeSize
        val eoiCode = clearCode + 1
        var nextCode = eoiCode + 1

        // Initialize dictionary
        val dictionary = mutableMapOf<List<Byte>, Int>()
        for (i in 0 until (1 shl minCodeSize)) {
            dictionary[listOf(i.toByte())] = i
        }

        val codes = mutableListOf<Int>()
        codes.add(clearCode)

        // data must be non-empty.
        var current = listOf(data[0])
        for (i in 1 until data.size) {
            val next = current + data[i]
            if (dictionary.containsKey(next)) {
                current = next
            } else {
                codes.add(dictionary[current]!!)
                // 4096 is the 12-bit code limit. When the table fills, a clear code is emitted and
                // the single-byte dictionary is rebuilt.
                if (nextCode < 4096) {
                    dictionary[next] = nextCode++
                    if (nextCode == 4096) {
                        codes.add(clearCode)
                        dictionary.clear()
                        for (j in 0 until (1 shl minCodeSize)) {
                            dictionary[listOf(j.toByte())] = j
                        }
                        nextCode = eoiCode + 1
                    }
                }
                // The unmatched byte starts the next string.
                current = listOf(data[i])
            }
        }
        codes.add(dictionary[current]!!)
        codes.add(eoiCode)

        // Pack codes into bytes
        val bytes = mutableListOf<Int>()
        var bitBuffer = 0
        var bitCount = 0
        var codeSize = minCodeSize + 1
        // Counted as the decoder counts its dictionary: it adds an entry for every code but the
        // first one after a clear code.
        var entries = eoiCode

        for (code in codes) {
            // Codes are packed least-significant bit first, as GIF requires.
            bitBuffer = bitBuffer or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                bytes.add(bitBuffer and 0xFF)
                bitBuffer = bitBuffer shr 8
                bitCount -= 8
            }
            // The decoder widens its codes when its entries fill the current width, whatever
            // values are emitted, so the encoder widens at the same code.
            if (code == clearCode) {
                codeSize = minCodeSize + 1
                entries = eoiCode
            } else if (++entries == (1 shl codeSize) && codeSize < 12) {
                codeSize++
            }
        }
        // Flushes the final partial byte.
        if (bitCount > 0) {
            bytes.add(bitBuffer and 0xFF)
        }

        return bytes.map { it.toByte() }
    }
}
