/*
 * Encodes frames drawn onto a Surface into an H.264 MP4 file. Construction runs configureEncoder,
 * which checks the codec's capabilities, picks a frame size cropped to aspectRatio, a frame rate
 * and a bitrate, then starts the codec and opens the muxer. If a check fails, it releases the
 * codec and leaves isStarted false. Callers render into encoderInputSurface and call
 * finishEncoding, which drains encoded output into the muxer. The muxer track is added when the
 * codec reports its output format, and each sample gets a fixed 30 fps timestamp.
 * finishEncoding(true) ends the stream and releases codec, surface and muxer, so it must be the
 * last call.
 */
package com.telrero.petbar_android.stickers

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.util.Log
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer

/**
 * aspectRatio is width divided by height, as the cropping in configureEncoder shows. All setup
 * happens in the constructor, so an instance either comes up started or stays unusable.
 */
class VideoEncoder(private val aspectRatio: Double, private val outputFile: File) {

    private lateinit var codec: MediaCodec
    /**
     * Frames drawn here are what the codec encodes. It is only assigned once configure succeeds,
     * so reading it after an early setup failure throws UninitializedPropertyAccessException.
     */
    lateinit var encoderInputSurface: Surface
    private lateinit var muxer: MediaMuxer

    /**
     * This is the only sign of a failed setup. The capability checks and caught exceptions return
     * without throwing.
     */
    var isStarted = false
        private set
    var currentWidth = 0
    var currentHeight = 0
    var frameRate = 0
        private set

    // Muxer variables
    private var trackIndex = -1
    /**
     * This synthetic clock replaces the codec's own timestamps. Each written sample advances it by
     * 33333 µs, giving 0, 33333, 66666 and so on.
     */
    private var presentationTimeUs: Long = 0

    init {
        configureEncoder()
    }

    private fun configureEncoder() {
        isStarted = false
        var bestWidth = 1280
        var bestHeight = 720

        val format = MediaFormat.createVideoFormat("video/avc", bestWidth, bestHeight)
        format.setString(MediaFormat.KEY_MIME, "video/avc")
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)

        // Disable keyframes
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1)

        codec = MediaCodec.createEncoderByType("video/avc")

        val caps = codec.codecInfo
        if (!caps.isEncoder) {
            Log.e(TAG, "Encoder is not actually an encoder")
            releaseAfterFailedSetup()
            return  // Not an encoder
        }

        // Make sure the encoder handles video/avc
        val types = caps.supportedTypes
        var found = false
        for (i in types.indices) {
            if (types[i] == "video/avc") {
                found = true
                break
            }
        }
        if (!found) {
            Log.e(TAG, "Encoder does not support video/avc")
            releaseAfterFailedSetup()
            return
        }

        // Make sure we can consume input from a surface
        val caps2 = caps.getCapabilitiesForType("video/avc")
        val colorFormats = caps2.colorFormats
        found = false
        for (i in colorFormats.indices) {
            if (colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                found = true
                break
            }
        }
        if (!found) {
            Log.e(TAG, "Encoder does not support Surface color format")
            releaseAfterFailedSetup()
            return
        }

        frameRate = 30

        // Default to 12Mbps
        var adjustedBitrate = 12000000

        // Below API 21 these checks are skipped, so older devices keep 1280x720, 30 fps and the 12
        // Mbps ceiling.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                val vCaps = caps2.videoCapabilities
                if (!vCaps.isSizeSupported(bestWidth, bestHeight)) {
                    Log.e(TAG, "Encoder does not support " + bestWidth + " x " + bestHeight + " output")
                    val maxW = vCaps.supportedWidths.upper
                    val maxH = vCaps.supportedHeights.upper
                    // Maintain a maximum size but equal aspect ratio
                    val bestAspect = bestWidth / bestHeight.toDouble()
                    // If the size is too large, one dimension is shrunk to the device maximum and
                    // the other follows from 16:9. For example, a limit of 960x540 has the same
                    // aspect, so the else branch gives 540 high and 960 wide.
                    if (bestAspect > maxW / maxH.toDouble()) {
                        bestWidth = maxW - 1
                        bestHeight = (bestWidth / bestAspect).toInt()
                    } else {
                        bestHeight = maxH
                        bestWidth = (bestHeight * bestAspect).toInt()
                    }
                }
                // Clamp the frame rate to the supported range
                frameRate = vCaps.getSupportedFrameRatesFor(bestWidth, bestHeight).clamp(frameRate.toDouble()).toInt()
                // Use the maximum supported bitrate as the upper limit
                adjustedBitrate = vCaps.bitrateRange.upper
            } catch (e: Exception) {
                Log.e(TAG, e.message)
                releaseAfterFailedSetup()
                return
            }
        }

        // Adjust by aspect ratio to crop out areas of the surface that aren't renderered to
        currentWidth = bestWidth
        currentHeight = bestHeight

        // Shrinks one side to match aspectRatio. Example: 2.0 on 1280x720 gives height 640; 1.0
        // gives width 720.
        if (aspectRatio > 16 / 9.0) {
            currentHeight = (bestWidth / aspectRatio).toInt()
        } else {
            currentWidth = (bestHeight * aspectRatio).toInt()
        }
        // Rounding can land one pixel short. For example, 1.777 on a height of 720 gives 1279,
        // which snaps back to 1280.
        if (Math.abs(currentWidth - bestWidth) < 2) {
            currentWidth = bestWidth
        }
        if (Math.abs(currentHeight - bestHeight) < 2) {
            currentHeight = bestHeight
        }
        // Odd sizes are trimmed to even ones. For example, 1.3333 on 720 gives 959, which becomes
        // 958.
        if (currentWidth % 2 == 1) {
            currentWidth -= 1
        }
        if (currentHeight % 2 == 1) {
            currentHeight -= 1
        }
        // At 1280x720 and 30 fps this is 13,824,000, so the 12 Mbps ceiling wins. At 720x720 it is
        // 7,776,000, which is below the ceiling.
        val expectedBitrate = (0.5f * currentWidth * currentHeight * frameRate).toInt()

        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.min(expectedBitrate, adjustedBitrate))
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate)
        format.setInteger(MediaFormat.KEY_WIDTH, currentWidth)
        format.setInteger(MediaFormat.KEY_HEIGHT, currentHeight)
        // The frame is already the cropped size, so the crop rectangle is the whole frame.
        format.setInteger("crop-left", 0)
        format.setInteger("crop-right", currentWidth - 1)
        format.setInteger("crop-top", 0)
        format.setInteger("crop-bottom", currentHeight - 1)

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoderInputSurface = codec.createInputSurface()
            codec.start()
            // The muxer is only created here, but it is started later in drain, when the codec
            // reports its output format.
            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            isStarted = true
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            releaseAfterFailedSetup()
            return
        }
    }

    private fun releaseAfterFailedSetup() {
        // The surface check is needed because a failure before createInputSurface leaves the
        // lateinit unset.
        codec.release()
        if (::encoderInputSurface.isInitialized) {
            encoderInputSurface.release()
        }
    }

    /**
     * The codec is stopped before the muxer so no more output arrives. The finally block makes
     * sure the muxer is released even if stop throws.
     */
    fun release() {
        codec.stop()
        codec.release()
        encoderInputSurface.release()
        try {
            muxer.stop()
        } finally {
            muxer.release()
        }
    }

    /**
     * With endOfStream false, drain returns at the first INFO_TRY_AGAIN_LATER and collects only
     * output that is already ready. With true, it signals end of input and keeps polling until a
     * buffer carries the end-of-stream flag.
     */
    private fun drain(endOfStream: Boolean) {
        if (endOfStream) {
            codec.signalEndOfInputStream()
        }

        val bufferInfo = MediaCodec.BufferInfo()
        var codecOutputBuffers: Array<ByteBuffer?>? = null

        if (Build.VERSION.SDK_INT < 21) {
            codecOutputBuffers = codec.outputBuffers
        }

        while (true) {
            // The timeout is 100,000 µs, which is 100 ms.
            val bufferIndex = codec.dequeueOutputBuffer(bufferInfo, (1000000 / 10).toLong())
            // When endOfStream is true, this status falls through to the negative-index branch and
            // the loop polls again.
            if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return
                }
            }
            // Buffers are deprecated after Lollipop so can safely ignore
            if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Nothing to do
            } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Initialise the muxer
                if (trackIndex >= 0) {
                    // trackIndex starts at -1, so only the first format change adds a track and
                    // starts the muxer.
                    throw RuntimeException("Buffer format changed more than once, cannot re-int!")
                }
                trackIndex = muxer.addTrack(codec.outputFormat)
                muxer.start()
            } else if (bufferIndex < 0) {
                // Ignore bad status codes
            } else {
                val encodedBuffer: ByteBuffer?
                if (Build.VERSION.SDK_INT < 21) {
                    encodedBuffer = codecOutputBuffers!![bufferIndex]
                } else {
                    encodedBuffer = codec.getOutputBuffer(bufferIndex)
                }
                if (encodedBuffer == null) {
                    throw RuntimeException("Received null buffer when one should have been available!")
                }
                // Empty buffers, such as a bare end-of-stream marker, and codec-config buffers are
                // released without being written.
                if (bufferInfo.size > 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (trackIndex < 0) {
                        throw RuntimeException("Writing data buffers when muxer not initialised!")
                    }

                    // Write to muxer
                    encodedBuffer.position(bufferInfo.offset)
                    encodedBuffer.limit(bufferInfo.offset + bufferInfo.size)

                    bufferInfo.presentationTimeUs = presentationTimeUs
                    Log.d(TAG, "   Writing " + bufferInfo.size + " bytes of encoded data")
                    muxer.writeSampleData(trackIndex, encodedBuffer, bufferInfo)
                    presentationTimeUs += (1000000f / 30).toLong()
                }

                // The output buffer is returned to the codec whether or not it was written.
                // Otherwise the codec runs out of output buffers.
                codec.releaseOutputBuffer(bufferIndex, false)

                // Look for EOS
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.e(TAG, "Unexpected end of stream signalled!")
                    }
                    break
                }
            }
        }
    }

    /**
     * Call this with false between frames to keep output flowing, and with true once at the end.
     * After the true call the codec, surface and muxer are released.
     */
    fun finishEncoding(endOfStream: Boolean) {
        // Drain anything in the stream and kill the encode pipeline
        drain(endOfStream)
        if (endOfStream) {
            release()
        }
    }

    companion object {
        private val TAG = "VideoEncoder"
    }

}
