/*
 * A single GL thread owns one EGL context drawing into outputSurface and two textures: the
 * background bitmap as a plain 2D texture, and an external texture that a SurfaceTexture fills
 * with whatever the exporter draws into inputSurface. A frame is drawn only once both a new atlas
 * image and a postActions pair have arrived, and whichever comes second triggers the draw. The
 * pending-frame fields and all GL objects are used only on this thread, through its Looper.
 * inputSurface exists only once set-up has got that far, so callers use it after onReady reports
 * isReady, and end with MSG_RELEASE.
 */
package com.telrero.petbar_android.stickers

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders the sticker video frames into the encoder's input surface on its own GL thread. The
 * exporter draws each frame of every sticker animation into a tile of [inputSurface] (tiles of
 * [tileSize] pixels, [columns] to a row, in the order of stickerFiles); [postActions] then draws
 * the background bitmap and every placed sticker from its tile, hands the frame to the encoder,
 * runs the given action on this thread and the follow-up on the main thread. onReady runs on the
 * main thread once set-up has ended; [isReady] says whether it worked. Message 6 releases
 * everything and ends the thread.
 */
class StickerRenderThread(
    private val outputSurface: Surface,
    private val mainHandler: Handler,
    private val background: Bitmap,
    private val stickerSet: StickerSet,
    private val stickerFiles: IntArray,
    maxSourceDim: Int,
    private val width: Int,
    private val height: Int,
    private val onReady: () -> Unit
) : Thread("StickerRenderThread") {

    @Volatile
    var isReady = false
        private set

    /** Side of one sticker tile, in pixels: the largest sticker's size on screen, within limits. */
    val tileSize: Int = fitTile(min(max(maxSourceDim, MIN_TILE), MAX_ATLAS), stickerFiles.size)
    /**
     * As many tiles per row as fit in MAX_ATLAS, but no more than there are files. E.g. 5 files
     * and a largest sticker of 300 px: tileSize = min(300, 2048 / 3) = 300, columns = min(5, 6) =
     * 5, rows 1, atlas 1500 by 300. fitTile keeps tileSize times the grid side within MAX_ATLAS,
     * so both atlas sides stay within it.
     */
    val columns: Int = max(1, min(stickerFiles.size, MAX_ATLAS / tileSize))
    /**
     * Ceiling of files over columns; at least 1, so an empty file list still gives a one-tile
     * atlas.
     */
    private val rows: Int = max(1, (stickerFiles.size + columns - 1) / columns)

    /**
     * Set on this thread in setUp and read by the exporter on its own thread; null before set-up
     * and after release.
     */
    @Volatile
    var inputSurface: Surface? = null
        private set

    private var handler: Handler? = null
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var surfaceTexture: SurfaceTexture? = null
    private var backgroundProgram = 0
    private var stickerProgram = 0
    private var backgroundTexture = 0
    private var atlasTexture = 0
    private val atlasMatrix = FloatArray(16)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Four vertices of four floats each (clip x, y, then texture s, t), reused for every quad.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * These three are touched only on this thread, by the atlas listener and by the runnables
     * postActions posts, so they need no locking.
     */
    private var frameAvailable = false
    private var pendingAction: (() -> Unit)? = null
    private var pendingFollowUp: (() -> Unit)? = null

    override fun run() {
        Looper.prepare()
        // Only MSG_RELEASE does anything; other messages are consumed and ignored. Quitting the
        // looper lets run return and the thread end.
        handler = Handler(Looper.myLooper()!!) { message ->
            if (message.what == MSG_RELEASE) {
                release()
                Looper.myLooper()?.quit()
            }
            true
        }
        // A RuntimeException during set-up counts as failure, as a false return does.
        isReady = try {
            setUp()
        } catch (e: RuntimeException) {
            false
        }
        mainHandler.post { onReady() }
        if (isReady) {
            Looper.loop()
        } else {
            // With no loop running, no release message can arrive, so whatever set-up made is
            // freed here.
            release()
        }
    }

    fun sendMessage(what: Int) {
        handler?.sendEmptyMessage(what)
    }

    /**
     * Draws the frame the exporter has just posted to [inputSurface] once it has arrived.
     */
    fun postActions(action: () -> Unit, followUp: () -> Unit) {
        // The pair is stored on this thread, so it cannot race the frame listener; if the atlas
        // frame is already in it is drawn at once, else the listener draws it on arrival.
        handler?.post {
            pendingAction = action
            pendingFollowUp = followUp
            if (frameAvailable) {
                drawPendingFrame()
            }
        }
    }

    private fun drawPendingFrame() {
        // Without a pending action the frame waits, frameAvailable still true, for the next
        // postActions call.
        val action = pendingAction ?: return
        val followUp = pendingFollowUp
        pendingAction = null
        pendingFollowUp = null
        frameAvailable = false
        // Latches the newest atlas frame into atlasTexture; this needs the context current, which
        // holds only on this thread.
        surfaceTexture?.updateTexImage()
        surfaceTexture?.getTransformMatrix(atlasMatrix)
        drawFrame()
        // The swap hands the drawn frame to outputSurface, so the action runs only after that.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        action()
        if (followUp != null) {
            mainHandler.post { followUp() }
        }
    }

    private fun setUp(): Boolean {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            return false
        }
        // 8-bit RGBA for an ES 2.0 context; EGL_RECORDABLE_ANDROID asks for a config whose
        // surfaces a video encoder can take.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return false
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            return false
        }
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], outputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        // Making the context current binds it to this thread; every later GL call relies on that.
        if (eglSurface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            return false
        }

        backgroundProgram = buildProgram(FRAGMENT_2D)
        stickerProgram = buildProgram(FRAGMENT_EXTERNAL)
        if (backgroundProgram == 0 || stickerProgram == 0) {
            return false
        }

        val textures = IntArray(2)
        GLES20.glGenTextures(2, textures, 0)
        backgroundTexture = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture)
        setFiltering(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, background, 0)

        atlasTexture = textures[1]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, atlasTexture)
        setFiltering(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        val texture = SurfaceTexture(atlasTexture)
        // Buffers span the whole atlas, so the tiles the exporter draws line up with the ones
        // drawFrame computes.
        texture.setDefaultBufferSize(columns * tileSize, rows * tileSize)
        // Given handler, the listener runs on this thread; it marks the frame and draws it if an
        // action is already waiting.
        texture.setOnFrameAvailableListener({
            frameAvailable = true
            drawPendingFrame()
        }, handler)
        surfaceTexture = texture
        inputSurface = Surface(texture)

        GLES20.glViewport(0, 0, width, height)
        GLES20.glEnable(GLES20.GL_BLEND)
        // The tiles are drawn by a Canvas, so their colours are premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        return true
    }

    private fun setFiltering(target: Int) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun drawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // The bitmap's first row is at texture t = 0, and it belongs at the top of the frame.
        putCorner(0, -1f, 1f, 0f, 0f)
        putCorner(1, 1f, 1f, 1f, 0f)
        putCorner(2, -1f, -1f, 0f, 1f)
        putCorner(3, 1f, -1f, 1f, 1f)
        // The four corners, in triangle-strip order top-left, top-right, bottom-left,
        // bottom-right, cover all of clip space.
        drawQuad(backgroundProgram, GLES20.GL_TEXTURE_2D, backgroundTexture, identity)

        val atlasWidth = (columns * tileSize).toFloat()
        val atlasHeight = (rows * tileSize).toFloat()
        for (sticker in stickerSet.stickers) {
            // A sticker whose textureId is not in stickerFiles (such as -1) has no tile and is
            // skipped.
            val tile = stickerFiles.indexOf(sticker.textureId)
            if (tile < 0) continue
            // E.g. tile 6 with 5 columns of 300 px and 2 rows (atlas 1500 by 600) is column 1, row
            // 1: u from 0.2 to 0.4, t0 = 1 - 300/600 = 0.5, t1 = 0.
            val u0 = (tile % columns) * tileSize / atlasWidth
            val u1 = u0 + tileSize / atlasWidth
            // The Canvas rows run downwards, while the texture's t runs upwards.
            val t0 = 1f - (tile / columns) * tileSize / atlasHeight
            val t1 = t0 - tileSize / atlasHeight

            // Placement fractions times the output size give output pixels, y down from the top;
            // e.g. centre (0.5, 0.5) in a 720 by 1280 output is (360, 640).
            val centerX = sticker.centerX * width
            val centerY = sticker.centerY * height
            val halfWidth = sticker.sizeX * width * 0.5f
            val halfHeight = sticker.sizeY * height * 0.5f
            val angle = Math.toRadians(sticker.rotation.toDouble())
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()
            // Corners before rotation in strip order; the top row takes t0, the larger t, since
            // the tile's top has the larger t.
            val corners = arrayOf(
                floatArrayOf(-halfWidth, -halfHeight, u0, t0),
                floatArrayOf(halfWidth, -halfHeight, u1, t0),
                floatArrayOf(-halfWidth, halfHeight, u0, t1),
                floatArrayOf(halfWidth, halfHeight, u1, t1)
            )
            corners.forEachIndexed { i, c ->
                // Clockwise on screen, where y grows downwards.
                val x = centerX + c[0] * cosA - c[1] * sinA
                val y = centerY + c[0] * sinA + c[1] * cosA
                // Pixels to clip space with y flipped: x 0..width becomes -1..1 and y 0..height
                // becomes 1..-1, so (360, 640) becomes (0, 0).
                putCorner(i, x / width * 2f - 1f, 1f - y / height * 2f, c[2], c[3])
            }
            drawQuad(stickerProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, atlasTexture, atlasMatrix)
        }
    }

    private fun putCorner(index: Int, x: Float, y: Float, s: Float, t: Float) {
        quad.put(index * 4, x)
        quad.put(index * 4 + 1, y)
        quad.put(index * 4 + 2, s)
        quad.put(index * 4 + 3, t)
    }

    private fun drawQuad(program: Int, target: Int, texture: Int, texMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        quad.position(0)
        // Stride 16 bytes is one vertex; position reads floats 0 and 1, texCoord floats 2 and 3,
        // taken from the buffer's position at call time.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun buildProgram(fragmentSource: String): Int {
        val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX)
        val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (vertex == 0 || fragment == 0) return 0
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun release() {
        // The surfaces go first; then the context is unbound from this thread before surface and
        // context are destroyed and the display terminated.
        inputSurface?.release()
        inputSurface = null
        surfaceTexture?.release()
        surfaceTexture = null
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglTerminate(eglDisplay)
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    companion object {
        const val MSG_RELEASE = 6

        /** Largest tile up to [wanted] whose square grid within [MAX_ATLAS] holds [count] tiles. */
        private fun fitTile(wanted: Int, count: Int): Int {
            // Side of the smallest square grid holding count tiles, at least 1; e.g. 5 tiles give
            // 3, so a tile is at most 2048 / 3 = 682 px.
            val side = max(1, ceil(sqrt(count.toDouble())).toInt())
            return min(wanted, MAX_ATLAS / side)
        }
        private const val MIN_TILE = 64
        // Kept within the texture size every GL ES 2.0 device supports
        private const val MAX_ATLAS = 2048

        /**
         * Each attribute gets two floats; the missing components default to 0 and 1, so the matrix
         * sees (s, t, 0, 1).
         */
        private const val VERTEX = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """
        private const val FRAGMENT_2D = """
            precision mediump float;
            uniform sampler2D uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
        /**
         * samplerExternalOES, which SurfaceTexture textures need, requires the
         * GL_OES_EGL_image_external extension.
         */
        private const val FRAGMENT_EXTERNAL = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
    }
}
