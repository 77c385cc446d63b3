/*
 * Renders Lottie sticker animations frame by frame onto a video encoder's input surface, so that
 * every sticker loops a whole number of times. The constructor turns the background view's
 * letterboxing into a StickerSet, creates one offscreen animation view per distinct sticker
 * texture, starts the VideoEncoder and launches a StickerRenderThread whose ready callback runs
 * prepareStickers. prepareStickers sizes those views and picks the output length, then starts the
 * frame chain. Each renderFrame draws every sticker, posts the encoding step to the render thread,
 * and its follow-up block either draws the next frame or, after the last, releases the thread and
 * calls onSuccess.
 */
package com.telrero.petbar_android.stickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * @constructor
 * returns immediately, rendering continues on a [StickerRenderThread]
 * throws [IllegalArgumentException] if [outputFile] does not exist
 */
class StickerVideoExporter(
    context: Context, outputFile: File, backgroundImage: View, spacing: Int,
    backgroundBitmap: Bitmap, lottieViews: List<LottieWithSource>,
    private val onSuccess: () -> Unit, private val onFail: (String) -> Unit,
    private val onProgressUpdated: (Float) -> Unit
) {
    /**
     * Created even when it fails to start; its isStarted flag decides whether a render thread is
     * launched at all.
     */
    private val encoder: VideoEncoder
    /**
     * Assigned only when the encoder started, so prepareStickers and renderFrame must not run
     * otherwise.
     */
    private lateinit var renderThread: StickerRenderThread
    /**
     * Offscreen animation views, one per distinct texture id, in the same order as the ids passed
     * to the render thread.
     */
    private val stickers = mutableListOf<LottieWithSource>()

    /**
     * Starts at -1 because renderFrame pre-increments it, so the first drawn frame is index 0.
     */
    private var frameIndex = -1
    private var totalFrames = 1

    private var state = RenderState.UNINITIALISED
    /**
     * Width of the sticker strip: sticker count times tile size, capped at one full row.
     */
    private var stripWidth = 0

    /**
     * The frame cycle moves AWAITING_FRAME to FRAME_READY and back; requireState throws if
     * renderFrame starts outside AWAITING_FRAME.
     */
    enum class RenderState {
        UNINITIALISED, INITIALISED, AWAITING_FRAME, FRAME_READY
    }

    init {
        val bitmapAspect = backgroundBitmap.width / backgroundBitmap.height.toDouble()
        val imageAspect = backgroundImage.width / backgroundImage.height.toDouble()
        // Letterbox offsets of the bitmap inside the view. Example: a 1000x500 bitmap (aspect 2)
        // in an 800x800 view gives offsetX 0 and offsetY (800 - 800 / 2) * 0.5 = 200.
        val offsetX = if (bitmapAspect > imageAspect) 0 else ((backgroundImage.width - backgroundImage.height * bitmapAspect) * 0.5).toInt()
        val offsetY = if (bitmapAspect < imageAspect) 0 else ((backgroundImage.height - backgroundImage.width / bitmapAspect) * 0.5).toInt()
        val stickerSet = StickerSet.create(backgroundImage, lottieViews, offsetX, offsetY, spacing)
        // A set, so each texture is loaded only once however many stickers use it; negative
        // texture ids are skipped.
        val stickerRes = hashSetOf<Int>()
        stickerSet.stickers.forEach { s ->
            if (s.textureId >= 0) {
                stickerRes.add(s.textureId)
            }
        }
        stickers.clear()
        // Slot i holds the texture id rendered by stickers[i]; both are filled in the same pass,
        // so the set's iteration order keeps them aligned.
        val stickerFiles = IntArray(stickerRes.size)
        stickerRes.forEachIndexed { i, r ->
            stickers.add(LottieWithSource(context).apply {
                this.setAnimation(StickerSet.getStickerFiles()[r])
                this.scaleType = ImageView.ScaleType.FIT_CENTER
            })
            stickerFiles[i] = r
        }

        // Largest side among the on-screen sticker views, passed to the render thread.
        var maxSourceDim = 0
        lottieViews.forEach { v ->
            max(v.width, v.height).let { maxDim ->
                if (maxDim > maxSourceDim) {
                    maxSourceDim = maxDim
                }
            }
        }

        // Checked only after the sticker views are built, so a missing file still throws from the
        // constructor.
        if (!outputFile.exists()) throw IllegalArgumentException("Cannot write to storage")
        encoder = VideoEncoder(bitmapAspect, outputFile)
        if (!encoder.isStarted) {
            // Called from inside the constructor, before it returns.
            onFail("Video encoder could not be initialised")
        } else {
            val handler = Handler(Looper.getMainLooper())
            renderThread = StickerRenderThread(encoder.encoderInputSurface, handler, backgroundBitmap,
                stickerSet, stickerFiles, maxSourceDim, encoder.currentWidth, encoder.currentHeight) { prepareStickers() }
            renderThread.start()
        }
    }

    private fun prepareStickers() {
        if (!renderThread.isReady) {
            // The render thread has released itself. The encoder's muxer never started, so its
            // release throws once the codec and muxer are freed.
            try {
                encoder.release()
            } catch (e: IllegalStateException) {
            }
            onFail("Video renderer could not be initialised")
            return
        }
        val stickerSize = renderThread.tileSize
        val rowWidth = renderThread.columns * stickerSize
        val columns = renderThread.columns
        // EXACTLY specs force every view to the square tile size, whatever its own content size.
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(stickerSize, MeasureSpec.EXACTLY)
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(stickerSize, MeasureSpec.EXACTLY)
        for (i in 0 until stickers.size) {
            stickers[i].layoutParams = ViewGroup.LayoutParams(stickerSize, stickerSize)
            stickers[i].measure(widthMeasureSpec, heightMeasureSpec)
            stickers[i].layout(0, 0, stickerSize, stickerSize)
        }

        // per sticker speedup (duration divisor), based on longest sticker's natural duration
        var totalDuration = 0L
        stickers.forEach { s ->
            if (s.duration > totalDuration) {
                totalDuration = s.duration
            }
        }
        // Tries output lengths of 1, 2, 3… times the longest sticker until every sticker fits
        // within 20% of a whole loop count. Example: stickers of 3 s and 2 s. At 1x (3 s) the 2 s
        // one rounds 1.5 down to 1 loop, giving 0.67, so 2x (6 s) is tried, where the loop counts
        // are 2 and 3 and both factors are 1.
        var speedup = 0.0
        while (true) {
            speedup += 1.0
            val division = totalDuration * speedup * 0.001 // in seconds
            // check delta (max 20%)
            var maxDelta = false
            for (s in stickers) {
                val durationSec = s.duration * 0.001
                val sprDesired = division / durationSec
                val sprFrac = sprDesired - floor(sprDesired)
                // A fraction of exactly 0.5 rounds down.
                val loops = if (sprFrac > 0.5) ceil(sprDesired) else floor(sprDesired)
                s.customSpeedUpFactor = durationSec * loops / division
                if (s.customSpeedUpFactor < 0.8 || s.customSpeedUpFactor > 1.2) {
                    maxDelta = true
                    break
                }
            }
            if (!maxDelta) {
                // outputDuration
                totalFrames = (division * encoder.frameRate).toInt()
                val totalSec = totalFrames / encoder.frameRate.toDouble()

                // snap each sticker's speed so it loops a whole number of times within the output duration
                for (s in stickers) {
                    val durationSec = s.duration * 0.001
                    val sprDesired = totalSec / durationSec
                    val sprFrac = sprDesired - floor(sprDesired)
                    val loops = if (sprFrac > 0.5) ceil(sprDesired) else floor(sprDesired)
                    // Re-snapped against the truncated length; renderFrame divides time by this
                    // factor, so at totalSec each sticker has played exactly loops cycles.
                    s.customSpeedUpFactor = totalSec / (durationSec * loops)
                }

                // ready
                stripWidth = stickers.size * stickerSize
                if (stripWidth > rowWidth) {
                    stripWidth = rowWidth
                }
                val rows = (stickers.size - 1) / columns
                synchronized(state) {
                    state = RenderState.AWAITING_FRAME
                }
                renderFrame()
                break
            } // else speedup++
        }
    }

    private fun renderFrame() {
        requireState(RenderState.AWAITING_FRAME)
        // True on the frame whose index is totalFrames - 1; with totalFrames of 0 or 1 the first
        // frame is already the last.
        val isLastFrame = ++frameIndex >= totalFrames - 1

        val stickerSize = renderThread.tileSize
        val rowWidth = renderThread.columns * stickerSize
        // Row count rounds up: 5 stickers in 2 columns need 3 rows.
        val rows = (stickers.size - 1) / renderThread.columns + 1
        val canvas = renderThread.inputSurface?.lockCanvas(Rect(0, 0, rowWidth, rows * stickerSize))
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val frameTimeSec = frameIndex / encoder.frameRate.toFloat()
        var col = 0
        var row = 0
        for (s in stickers) {
            // custom speed and duration loops so that duration is progress [0f, 1f]
            val speedFactor = s.customSpeedUpFactor
            val durationSec = s.duration * 0.001
            val speedupTimeSec = frameTimeSec / speedFactor
            // Fraction of the current loop. Example: 30 fps, frame 45 gives 1.5 s; with factor 1
            // and a 2 s sticker, progress is 0.75.
            val progress = ((speedupTimeSec / durationSec) - floor(speedupTimeSec / durationSec)).toFloat()

            canvas?.save()
            // col and row are pixel offsets that step by the tile size and wrap to the next row at
            // rowWidth.
            canvas?.translate(col.toFloat(), row.toFloat())
            s.setProgress(progress)
            s.draw(canvas)
            canvas?.restore()
            col += stickerSize
            if (col >= rowWidth) {
                col = 0
                row += stickerSize
            }
        }

        renderThread.inputSurface?.unlockCanvasAndPost(canvas)
        // Capped at 1, and stays below 1 on the last frame.
        onProgressUpdated(min((frameIndex / totalFrames.toFloat()), 1f))
        synchronized(state) {
            state = RenderState.FRAME_READY
        }
        requireState(RenderState.FRAME_READY)
        // The trailing block drives the frame sequence: each frame is drawn only from the block
        // that follows the previous frame's encoding step.
        renderThread.postActions({ encoder.finishEncoding(isLastFrame) }) {
            synchronized(state) {
                state = RenderState.AWAITING_FRAME
            }
            if (isLastFrame) {
                // Sent only after the last frame's encoding step, just before onSuccess.
                renderThread.sendMessage(StickerRenderThread.MSG_RELEASE)
                onSuccess()
            } else {
                renderFrame()
            }
        }
    }

    private fun requireState(expected: RenderState) {
        synchronized(state) {
            if (expected != state) {
                throw RuntimeException("Invalid state!")
            }
        }
    }
}
