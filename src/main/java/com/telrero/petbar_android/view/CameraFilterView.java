/*
 * Shows a still bitmap through an OpenGL ES 2.0 renderer, applies one of five colour or distortion
 * filters to it, and lets the owning activity place and drag a tag on the picture by touch. The
 * renderer draws in two passes: the chosen filter program renders the source texture, corrected by
 * the EXIF orientation matrix, into an offscreen texture, then a brightness/contrast/saturation
 * program draws that texture on screen inside a letterboxed viewport. A capture request adds a
 * third pass into a fresh framebuffer whose pixels are read back, and success or failure callbacks
 * are posted to the main looper. The constructor must compute the viewport before the renderer is
 * attached, and onSurfaceCreated must load the texture before building framebuffers, because
 * onDrawFrame draws nothing until the viewport, texture and framebuffers are all ready. Touch
 * coordinates and the renderer's bounds share one space: the container's parent.
 */
package com.telrero.petbar_android.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telrero.petbar_android.activity.CameraPreviewActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * The camera filter view interface for drawing camera filters
 */

public class CameraFilterView extends GLSurfaceView {

    /**
     * Owning activity, queried for tagging and capture mode and told about tag moves,
     * cancellations and filter highlights.
     */
    private CameraPreviewActivity activity;

    //The view's filter type
    private FilterType filter = FilterType.NONE;

    //View's renderer
    public FilterRenderer renderer;
    //View's container
    private ViewGroup container;

    //View's actual size
    private Rect bounds = new Rect();

    /**
     * Pointer id of the finger that placed the tag, or -1 when no tag gesture is active; later
     * MOVE and UP events look up this id, so other fingers cannot drag the tag.
     */
    private int activePointerId = -1;

    /**
     * Builds the renderer and computes the letterbox margins and touch bounds before setRenderer,
     * since the renderer skips every frame until computeViewport clears its viewport dirty flag.
     * The bounds come from the container's position and padding when this runs.
     */
    public CameraFilterView(CameraPreviewActivity activity, ViewGroup container, Bitmap bitmap,
                            int orientation, int displayWidth, int displayHeight,
                            double previewWidth, double previewHeight) {

        super(activity);

        this.activity = activity;
        this.container = container;

        // Must come before setRenderer so the context supports the GLSL ES 2.0 shaders the
        // renderer compiles.
        setEGLContextClientVersion(2);

        renderer = new FilterRenderer(bitmap, orientation);
        renderer.computeViewport(displayWidth,displayHeight,previewWidth,previewHeight);
        setRenderer(renderer);

        // Frames are drawn only on requestRender: after a filter change, a surface change or a
        // capture request. Writing the renderer's brightness, contrast or saturation fields does
        // not schedule a frame by itself.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Moves view-local touch points into the same space as bounds by adding the view's left and
     * top plus the container's top. Example: a touch at (100, 50) in a view at (0, 0) inside a
     * container whose top is 200 is checked at (100, 250).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // When not tagging, touches get the default view handling.
        if(!activity.photoTagging) return super.onTouchEvent(event);

        switch(action){
            case MotionEvent.ACTION_DOWN:
                //reset tag position
                float x = event.getX(0)+getLeft();
                float y = event.getY(0)+getTop()+container.getTop();
                // A DOWN in the letterbox margin cancels the pending tag and returns false, so the
                // view receives no further events from that gesture.
                if(!isOutside(x,y)){
                    //place move the tab to indicated position
                    activePointerId = event.getPointerId(0);
                    activity.onTagPlaced(bounds,x,y);
                } else {
                    activity.cancelPendingTag();
                    activePointerId = -1;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //move tag
                int pointerIndex = event.findPointerIndex(activePointerId);
                if(pointerIndex<0){
                    activePointerId=-1;
                    return false;
                }
                x = event.getX(pointerIndex)+getLeft();
                y = event.getY(pointerIndex)+getTop() + container.getTop();
                activity.moveTag(bounds,x,y);
                break;
            // UP and CANCEL both end the gesture; the tag stays at its last moved position unless
            // the final point lies outside the bounds, which cancels it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerIndex = event.findPointerIndex(activePointerId);
                if(pointerIndex<0){
                    activePointerId=-1;
                    return false;
                }
                x = event.getX(pointerIndex)+getLeft();
                y = event.getY(pointerIndex)+getTop() + container.getTop();
                if(isOutside(x,y)){
                    activity.cancelPendingTag();
                    activePointerId=-1;
                    return false;
                }
                activePointerId=-1;
                break;
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Calls the base class so its click handling still runs, and always reports the click as
     * handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Ignored unless the activity is in capture mode. Moves the highlight from the old filter to
     * the new one, then only marks the renderer; the new program is compiled later on the GL
     * thread.
     */
    public void setFilter(FilterType filter) {

        if(!activity.isCaptureMode()) return;

        //un highlight previous filter
        activity.highlightFilter(this.filter,false);

        this.filter = filter;

        //highlight current filter
        activity.highlightFilter(this.filter,true);

        renderer.setFilterType(this.filter);

        // The frame this schedules runs prepareProgram, which compiles or reuses the shader for
        // the new filter.
        requestRender();

    }

    /**
     * whether the specified coordinates are outside the view's capture bounds
     * @param x horizontal coordinate
     * @param y vertical coordinate
     * @return whether the specified coordinates are outside the view's capture bounds
     */
    public boolean isOutside(float x, float y){
        // Edges count as inside: a point exactly on bounds.right is not outside. The bounds are
        // the drawn picture area computed in computeViewport.
        return(x<bounds.left || x>bounds.right || y<bounds.top || y>bounds.bottom);
    }

    /**
     * Renderer holding all GL state; every method except the constructor, setFilterType and
     * requestCapture runs on the GL thread. Pass one renders the source texture through the filter
     * program into filterTexture at frame size; pass two draws filterTexture through colorProgram
     * on screen; a capture adds a colorProgram pass into a readback framebuffer and reads its
     * pixels.
     */
    public class FilterRenderer implements GLSurfaceView.Renderer {

        /**
         * Selects the shader prepareProgram uses; set through setFilterType and reset to NONE when
         * a program fails to compile.
         */
        private FilterType filterType;

        //filter parameters
        public float brightness = 0.0f;
        /**
         * Contrast multiplies every channel after saturation; brightness is then added. At the
         * defaults (brightness 0, contrast 1, saturation 1) the colour pass leaves colours
         * unchanged. Example: channel 0.5 with contrast 1.2 and brightness 0.1 becomes 0.6 + 0.1 =
         * 0.7.
         */
        public float contrast = 1.0f;
        /**
         * Saturation mixes between the luminance grey and the original colour: 0 gives grey, 1 the
         * original, values above 1 push colours away from grey.
         */
        public float saturation = 1.0f;

        //flag indicating that capture mode is enabled
        private boolean captureRequested = false;

        /**
         * Surface size in pixels, set by onSurfaceChanged; the screen viewport is this size minus
         * both margins.
         */
        private int surfaceWidth, surfaceHeight;
        /**
         * Letterbox margins in pixels from computeViewport, applied on both sides of the screen
         * viewport and of the touch bounds.
         */
        private int viewportX, viewportY;

        //display matrix
        private final float[] orientationMatrix = new float[16];

        //transform matrix
        private final float[] transformMatrix = new float[16];

        //shader programs dirty flag
        private boolean programDirty = false;

        //the bitmap containing the image
        private Bitmap sourceBitmap;

        //orientation
        private int orientation;

        //filtered image frame width and height
        public int frameWidth = 0;
        /**
         * Size of the filtered frame, set in loadSourceTexture from the bitmap after any
         * downscaling, with width and height swapped for 90 and 270 degree rotation. The filter
         * framebuffer, the readback framebuffer and the captured pixel buffer all use this size.
         */
        public int frameHeight = 0;

        //the pixels resulting from the filter process
        private IntBuffer filterPixels;

        //the filtered image intermediate framebuffer
        private int filterFramebuffer = 0;
        //the filtered image intermediate texture
        private int filterTexture = 0;
        //auxiliar readback framebuffer object
        private int readbackFramebuffer = 0;

        //the pixels resulting from the capture process
        private IntBuffer resultPixels;

        //the pixels to read back the filtered bitmap
        private IntBuffer readbackPixels;

        //rectangle vertex buffer
        private int quadBuffer = 0;
        //effect vertex buffer
        private int effectBuffer = 0;
        //output vertex buffer
        private int outputBuffer = 0;

        //attribute bindings
        private int positionAttrib;
        /**
         * Attribute and sampler locations in the active filter program, looked up again each time
         * prepareProgram switches programs.
         */
        private int texCoordAttrib;

        //sampler bindings
        private int textureUniform;

        //uniform bindings
        private int matrixUniform;

        //programs
        private int plainProgram = 0;
        /**
         * Brightness/contrast/saturation program used by the screen pass and the capture pass;
         * compiled once in loadSourceTexture.
         */
        private int colorProgram = 0;

        /**
         * Each filter program name stays 0 until first compiled, then is reused on later switches
         * to that filter.
         */
        private int fisheyeProgram = 0;

        private int sepiaProgram = 0;
        private int bwProgram = 0;
        private int cartoonProgram = 0;

        /**
         * Program pass one draws with; only replaced once a new program compiles.
         */
        private int activeProgram = 0;

        /**
         * Locations in colorProgram, looked up once after it is compiled.
         */
        private int effectPositionAttrib;
        private int effectTexCoordAttrib;
        private int effectTextureUniform;
        private int effectMatrixUniform;
        private int brightnessUniform;
        private int contrastUniform;
        private int saturationUniform;

        /**
         * Source texture name on unit 0, returned by loadSourceTexture.
         */
        private int inputTexture;

        //texture loaded flag
        private boolean textureLoaded = false;

        //framebuffers ready flag
        private boolean framebuffersReady = false;

        //view port dirty flag
        private boolean viewportDirty = true;

        //capture "successfull read pixels" callback
        private Runnable readCallback;
        //capture "failed read pixels" callback
        private Runnable failCallback;

        /**
         * The orientation matrix is applied to texture coordinates, not positions. Any orientation
         * not listed, including transpose and transverse, leaves it as identity.
         */
        FilterRenderer(Bitmap bitmap, int orientation){
            this.sourceBitmap = bitmap;
            this.orientation = orientation;
            Matrix.setIdentityM(orientationMatrix,0);
            Matrix.setIdentityM(transformMatrix,0);

            switch(this.orientation){
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // Scaling s by -1 mirrors the picture; with GL_REPEAT on the source texture, s
                    // becomes 1 - s.
                    Matrix.scaleM(orientationMatrix,0,-1,1,1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // Rotating about the origin maps (s, t) to (-s, -t), which GL_REPEAT wraps to
                    // (1 - s, 1 - t). Example: coordinate (0.25, 0.1) samples (0.75, 0.9).
                    Matrix.rotateM(orientationMatrix,0,180,0,0,-1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    Matrix.scaleM(orientationMatrix,0,1,-1,1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // A 90 degree turn about -z maps (s, t) to (t, -s), which GL_REPEAT wraps to
                    // (t, 1 - s).
                    Matrix.rotateM(orientationMatrix,0,90,0,0,-1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Matrix.rotateM(orientationMatrix,0,-90,0,0,-1);
                    break;
            }

        }

        /**
         * Does nothing unless setFilterType marked the program dirty. Compiles the chosen filter's
         * shader on first use, binds its locations and makes it active. On compile failure
         * filterType falls back to NONE while the dirty flag stays set, so this frame keeps the
         * previous program and the next call selects the plain one.
         */
        private void prepareProgram(){
            if(!programDirty) return;
            int program;
            switch (filterType){
                // Every filter shares the same vertex shader: the position passes through and the
                // texture coordinate is multiplied by uSTMatrix, which carries the orientation.
                case NONE:
                    if(plainProgram == 0)
                        plainProgram = compileProgram(
                            "attribute vec2 aPosition;"+
                                    "attribute vec4 aTexCoord;"+
                                    "varying vec2 vTexCoord;"+
                                    "uniform mat4 uSTMatrix;"+
                                    "void main() {"+
                                    "  vTexCoord = (uSTMatrix * aTexCoord).st;"+
                                    "  gl_Position = vec4(aPosition, 0.0, 1.0);"+
                                    "}",
                            "precision mediump float;"+
                                    "varying vec2 vTexCoord;"+
                                    "uniform sampler2D uTex;"+
                                    "void main() {"+
                                    "  gl_FragColor = texture2D(uTex, vTexCoord);"+
                                    "}"
                        );
                    program = plainProgram;
                    break;
                // Moves each coordinate to [-1, 1] around the centre and scales its offset by
                // min(radius^1.1, 1). Example: s = 0.75, t = 0.5 gives radius 0.5, factor about
                // 0.466, and samples s about 0.617, so the centre is magnified; at radius 1 and
                // beyond the point samples itself.
                case FISHEYE:
                    if(fisheyeProgram == 0)
                        fisheyeProgram = compileProgram(
                            "attribute vec2 aPosition;"+
                                    "attribute vec4 aTexCoord;"+
                                    "varying vec2 vTexCoord;"+
                                    "uniform mat4 uSTMatrix;"+
                                    "void main() {"+
                                    "  vTexCoord = (uSTMatrix * aTexCoord).st;"+
                                    "  gl_Position = vec4(aPosition, 0.0, 1.0);"+
                                    "}",
                            "precision mediump float;"+
                                    "varying vec2 vTexCoord;"+
                                    "uniform sampler2D uTex;"+
                                    "void main() {"+
                                    "  float ds = 2.0 * (vTexCoord.s - 0.5);"+
                                    "  float dt = 2.0 * (vTexCoord.t - 0.5);"+
                                    "  float rad = sqrt(ds * ds + dt * dt);"+
                                    "  rad = min(pow(rad, 1.1), 1.0);"+
                                    "  ds = 0.5 * ds * rad + 0.5;"+
                                    "  dt = 0.5 * dt * rad + 0.5;"+
                                    "  gl_FragColor = texture2D(uTex, vec2(ds, dt));"+
                                    "}"
                        );
                    program = fisheyeProgram;
                    break;
                // Mixes the sample 60% toward its luminance tinted by (1.0, 0.59, 0.18). Example:
                // grey 0.5 becomes about (0.5, 0.377, 0.254); alpha moves 60% toward 1.
                case SEPIA:
                    if(sepiaProgram==0) {
                        sepiaProgram = compileProgram(
                                "attribute vec2 aPosition;" +
                                        "attribute vec4 aTexCoord;" +
                                        "varying vec2 vTexCoord;" +
                                        "uniform mat4 uSTMatrix;" +
                                        "void main() {" +
                                        "  vTexCoord = (uSTMatrix * aTexCoord).st;" +
                                        "  gl_Position = vec4(aPosition, 0.0, 1.0);" +
                                        "}",
                                "precision mediump float;" +
                                        "varying vec2 vTexCoord;" +
                                        "uniform sampler2D uTex;" +
                                        "void main() {" +
                                        "  vec4 sample = texture2D(uTex, vTexCoord);" +
                                        "  float luminance = clamp(0.2126 * sample.r + 0.7152 * sample.g + 0.0722 * sample.b, 0.0, 1.0);" +
                                        "  gl_FragColor = mix(sample, vec4(luminance * vec3(1.0, 0.59, 0.18), 1.0), 0.6);" +
                                        "}"
                        );
                    }
                    program = sepiaProgram;
                    break;
                // Writes the same luminance weighting as sepia into all three channels and forces
                // alpha to 1.
                case B_AND_W:
                    if(bwProgram==0) {
                        bwProgram = compileProgram(
                                "attribute vec2 aPosition;" +
                                        "attribute vec4 aTexCoord;" +
                                        "varying vec2 vTexCoord;" +
                                        "uniform mat4 uSTMatrix;" +
                                        "void main() {" +
                                        "  vTexCoord = (uSTMatrix * aTexCoord).st;" +
                                        "  gl_Position = vec4(aPosition, 0.0, 1.0);" +
                                        "}",
                                "precision mediump float;" +
                                        "varying vec2 vTexCoord;" +
                                        "uniform sampler2D uTex;" +
                                        "void main() {" +
                                        "  vec4 sample = texture2D(uTex, vTexCoord);" +
                                        "  float shade = clamp(0.2126 * sample.r + 0.7152 * sample.g + 0.0722 * sample.b, 0.0, 1.0);" +
                                        "  gl_FragColor = vec4(shade, shade, shade, 1.0);" +
                                        "}"
                        );
                    }
                    program = bwProgram;
                    break;
                // Quantises each channel to five levels (0 to 4 over 4.1) and brightens them with
                // power 0.7. Example: 0.5 becomes floor(2.05) = 2, 2/4.1 about 0.488, to the 0.7
                // about 0.605; alpha is kept.
                case CARTOONIFY:
                    if(cartoonProgram==0){
                        cartoonProgram = compileProgram(
                                "attribute vec2 aPosition;"+
                                        "attribute vec4 aTexCoord;"+
                                        "varying vec2 vTexCoord;"+
                                        "uniform mat4 uSTMatrix;"+
                                        "void main() {"+
                                        "  vTexCoord = (uSTMatrix * aTexCoord).st;"+
                                        "  gl_Position = vec4(aPosition, 0.0, 1.0);"+
                                        "}",
                                "precision mediump float;"+
                                        "varying vec2 vTexCoord;"+
                                        "uniform sampler2D uTex;"+
                                        "void main() {"+
                                        "  vec4 sample = texture2D(uTex, vTexCoord);" +
                                        "  float r = pow(floor(4.1 * sample.r) / 4.1, 0.7);"+
                                        "  float g = pow(floor(4.1 * sample.g) / 4.1, 0.7);"+
                                        "  float b = pow(floor(4.1 * sample.b) / 4.1, 0.7);"+
                                        "  gl_FragColor = vec4(r, g, b, sample.a);"+
                                        "}"

                        );
                    }
                    program=cartoonProgram;
                    break;
                default:
                    //unknown filter, fall back to default filter
                    this.filterType = FilterType.NONE;
                    return;
            }

            // A 0 name means compileProgram failed and has already logged why.
            if(program==0){
                Log.e("GL_ERROR", "Program did not compile");
                //default filter
                this.filterType = FilterType.NONE;
                return;
            }
            // Locations are read from whichever program was chosen, since they can differ between
            // programs.
            positionAttrib = glGetAttribLocation(program, "aPosition");
            texCoordAttrib = glGetAttribLocation(program, "aTexCoord");
            textureUniform = glGetUniformLocation(program, "uTex");

            matrixUniform = glGetUniformLocation(program,"uSTMatrix");

            glEnableVertexAttribArray(positionAttrib);
            glEnableVertexAttribArray(texCoordAttrib);

            // Only a successfully compiled program becomes active.
            activeProgram = program;

            //program is up to date
            programDirty = false;
        }

        /**
         * Creates the offscreen target for pass one: an RGBA texture of frameWidth x frameHeight
         * on unit 1 plus a 16-bit depth renderbuffer. Needs frameWidth and frameHeight from
         * loadSourceTexture, which is why onSurfaceCreated calls that first. Throws a
         * RuntimeException on the GL thread if the framebuffer is incomplete.
         */
        private void setupFilterFramebuffer(){
            int[] drawFHandle = new int[3];

            //frame buffer generation
            glGenFramebuffers(1, drawFHandle, 0);
            //texture generation
            glGenTextures(1, drawFHandle, 1);
            //depth buffer generation
            glGenRenderbuffers(1, drawFHandle, 2);

            // Zero-filled array whose only use is initial texture storage.
            filterPixels = IntBuffer.wrap(new int[frameWidth * frameHeight]);

            //set texture unit 1 active
            glActiveTexture(GL_TEXTURE1);

            //set texture
            glBindTexture(GL_TEXTURE_2D, drawFHandle[1]);
            // The default minification filter uses mipmaps, which this texture lacks, so a
            // non-mipmap filter is needed for the texture to be usable. Linear magnification
            // smooths the filtered frame when pass two scales it up.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT);

            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, frameWidth, frameHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, filterPixels);

            //set render buffer
            glBindRenderbuffer(GL_RENDERBUFFER,drawFHandle[2]);
            glRenderbufferStorage(GL_RENDERBUFFER,GL_DEPTH_COMPONENT16,frameWidth,frameHeight);

            //asociate everything with naew framebuffer
            glBindFramebuffer(GL_FRAMEBUFFER,drawFHandle[0]);
            glFramebufferTexture2D(GL_FRAMEBUFFER,GL_COLOR_ATTACHMENT0,GL_TEXTURE_2D,drawFHandle[1],0);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER,GL_DEPTH_ATTACHMENT,GL_RENDERBUFFER,drawFHandle[2]);

            //check if the operations were successfull
            int frameBuffStatus = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            // The texture and renderbuffer size must be usable as a colour attachment for this to
            // pass.
            if (frameBuffStatus != GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer incomplete: " + frameBuffStatus);
            }

            //unbind
            glBindTexture(GL_TEXTURE_2D,0);
            glBindRenderbuffer(GL_RENDERBUFFER,0);
            glBindFramebuffer(GL_FRAMEBUFFER,0);

            //keep names
            filterFramebuffer = drawFHandle[0];
            filterTexture = drawFHandle[1];
        }

        /**
         * Uploads the bitmap as the source texture and compiles colorProgram; returns 0 without
         * work if already loaded. Bitmaps larger than the smaller of the texture and renderbuffer
         * limits, capped at 2048, are downscaled keeping aspect ratio and trimmed down to
         * multiples of eight.
         */
        private int loadSourceTexture(){

            if (textureLoaded) return 0;

            frameWidth = sourceBitmap.getWidth();
            frameHeight = sourceBitmap.getHeight();

            /*
                check if bitmap exceeds gl capabilities and scale it as necessary.
             */

            int[] gl_params = new int[2];
            glGetIntegerv(GL_MAX_TEXTURE_SIZE,gl_params,0);
            glGetIntegerv(GL_MAX_RENDERBUFFER_SIZE,gl_params,1);

            // Example: a 5000x3000 bitmap with a 2048 limit has aspect about 1.667, becomes
            // 2048x1228, then trims to 2048x1224.
            int maxDimensionAllowed = gl_params[0]<gl_params[1] ? gl_params[0] : gl_params[1];

            //limit max dimension to 2048
            if(maxDimensionAllowed>2048) maxDimensionAllowed = 2048;

            // A bitmap within the limit keeps its exact size and is not trimmed to multiples of
            // eight.
            if(frameWidth > maxDimensionAllowed || frameHeight > maxDimensionAllowed){

                float aspectRatio = (float) frameWidth /(float)frameHeight;

                // Square bitmaps take the else branch and end up at the limit in both dimensions.
                if(aspectRatio > 1){
                    frameWidth = maxDimensionAllowed;
                    frameHeight = (int)(frameWidth/aspectRatio);
                } else {
                    frameHeight = maxDimensionAllowed;
                    frameWidth = (int)(frameHeight * aspectRatio);
                }

                //ensure downscaled frame's dimensions are multiples of eight
                frameWidth = frameWidth - (frameWidth%8);
                frameHeight = frameHeight - (frameHeight%8);

                // The original bitmap is recycled, so from here only the scaled copy exists.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,frameWidth,frameHeight,true);
                sourceBitmap.recycle();
                sourceBitmap = scaledBitmap;
            }

            //swap if rotated by 90 or 270 degrees
            if(orientation==ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation==ExifInterface.ORIENTATION_ROTATE_270){
                int aux = frameWidth;
                frameWidth = frameHeight;
                frameHeight = aux;
            }



            /********************
             SOURCE TEXTURE
             **********************/

            int[] textureObjectIds = new int[1];

            //generate texture
            glGenTextures(1,textureObjectIds,0);
            //bind texture unit 0
            glActiveTexture(GL_TEXTURE0);
            //bind texture object
            glBindTexture(GL_TEXTURE_2D,textureObjectIds[0]);
            //set parameters
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            // Repeat wrapping is what folds the negative coordinates produced by the flip and
            // rotation matrices back into 0 to 1.
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT);

            //load bitmap
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, sourceBitmap, 0);
            // Unbind so the source texture is bound only explicitly in onDrawFrame.
            glBindTexture(GL_TEXTURE_2D,0);

             /**************************************
             EFFECT SHADERS (BRIGHTNESS, CONTRAST, SATURATION
             ****************************************/
            colorProgram = compileProgram(
                    "attribute vec2 aPosition;"+
                            "attribute vec4 aTexCoord;"+
                            "varying vec2 vTexCoord;"+
                            "uniform mat4 uSTMatrix;"+
                            "void main() {"+
                            "  vTexCoord = (uSTMatrix * aTexCoord).st;"+
                            "  gl_Position = vec4(aPosition, 0.0, 1.0);"+
                            "}",
                    "precision mediump float;"+
                            "varying vec2 vTexCoord;"+
                            "uniform sampler2D uTex;"+
                            "uniform float bright;"+
                            "uniform float cont;"+
                            "uniform float saturn;"+
                            "void main() {"+
                            "  vec3 sample = vec3(texture2D(uTex, vTexCoord));" +
                            "  vec3 sat = mix(vec3(dot(sample, vec3(0.2125, 0.7154, 0.0721))), sample, saturn);"+
                            "  vec3 corrected = cont * sat + vec3(bright);" +
                            "  gl_FragColor = vec4(corrected, 1.0);"+
                            "}"
            );

            // colorProgram has just been compiled above; it weighs luminance with slightly
            // different coefficients from the filters. Its locations are cached here because it is
            // never recompiled.
            effectPositionAttrib = glGetAttribLocation(colorProgram, "aPosition");
            effectTexCoordAttrib = glGetAttribLocation(colorProgram, "aTexCoord");
            effectTextureUniform = glGetUniformLocation(colorProgram, "uTex");
            effectMatrixUniform = glGetUniformLocation(colorProgram,"uSTMatrix");
            brightnessUniform = glGetUniformLocation(colorProgram,"bright");
            contrastUniform = glGetUniformLocation(colorProgram,"cont");
            saturationUniform = glGetUniformLocation(colorProgram,"saturn");

            glEnableVertexAttribArray(effectPositionAttrib);
            glEnableVertexAttribArray(effectTexCoordAttrib);

            //set texture loaded flag
            textureLoaded = true;

            //recycle bitmap if framebuffers ready
            if(framebuffersReady) sourceBitmap.recycle();

            // Whichever of this method and initFramebuffers finishes second recycles the bitmap,
            // since each checks the other's flag.
            return textureObjectIds[0];

        }

        /**
         * Pixels of the last capture, or null before any capture; each capture replaces the
         * buffer. Read it once the read callback runs, since it is filled on the GL thread before
         * that callback is posted.
         */
        public IntBuffer getResultBuffer(){
            return resultPixels;
        }

        /**
         * Draws pass one into filterTexture, an optional capture pass, then pass two to the
         * screen, so every frame re-filters the whole source texture.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            // Nothing is drawn until the texture, the framebuffers and the viewport are all ready.
            if (!textureLoaded || !framebuffersReady || viewportDirty) {
                return;
            }

            // Program switches are applied here, on the GL thread, where GL calls are valid.
            prepareProgram();

	        /******************
	         *APPLY FILTER PROGRAM
	         *********************/

            glBindFramebuffer(GL_FRAMEBUFFER,0);

            // glClear ignores the viewport, so this clears the whole surface, margins included, to
            // the white clear colour set in onSurfaceCreated.
            glViewport(viewportX,viewportY,surfaceWidth-viewportX*2,surfaceHeight-viewportY*2);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            glBindFramebuffer(GL_FRAMEBUFFER,filterFramebuffer);

            // Viewport matches the frame size, so each texel of filterTexture gets exactly one
            // fragment.
            glViewport(0, 0, frameWidth, frameHeight);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            //bind shader
            glUseProgram(activeProgram);
            //specify texture unit as uniform value
            glUniform1i(textureUniform, 0);

            //specify matrix as uniform
            glUniformMatrix4fv(matrixUniform,1,false,orientationMatrix,0);

            //activate texture unit 0
            glActiveTexture(GL_TEXTURE0);

            //bind texture object
            glBindTexture(GL_TEXTURE_2D,inputTexture);


            //position coordinates
            glBindBuffer(GL_ARRAY_BUFFER, quadBuffer);

            glEnableVertexAttribArray(positionAttrib);
            glEnableVertexAttribArray(texCoordAttrib);
            // Each vertex is four floats (x, y, s, t): stride 16 bytes, texture coordinates
            // starting at byte 8.
            glVertexAttribPointer(positionAttrib, 2, GL_FLOAT, false, 16, 0);
            glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 16, 8);

            // Unbinding after the pointers are set is fine because each pointer records the buffer
            // bound when it was set.
            glBindBuffer(GL_ARRAY_BUFFER, 0);

            //draw
            glDrawArrays(GL_TRIANGLES, 0, 6);

            // Capture pass: renders filterTexture through colorProgram into a new readback
            // framebuffer at frame size and reads the result, so the captured pixels carry the
            // filter and the colour correction.
            if(captureRequested) {

                // Allocates new GL objects on every capture and leaves framebuffer 0 bound.
                createReadbackFramebuffer(frameWidth,frameHeight);

                // Four bytes per pixel in a direct buffer; for a 2048x1536 frame that is
                // 12,582,912 bytes.
                resultPixels = ByteBuffer.allocateDirect(4 * frameWidth * frameHeight)
                        .order(ByteOrder.nativeOrder()).asIntBuffer();

                glActiveTexture(GL_TEXTURE1);
                glBindTexture(GL_TEXTURE_2D, filterTexture);

                glBindFramebuffer(GL_FRAMEBUFFER,readbackFramebuffer);
                glViewport(0,0,frameWidth,frameHeight);

                //use color program
                glUseProgram(colorProgram);

                glClear(GLES20.GL_COLOR_BUFFER_BIT);

                //specify texture unit as uniform value
                glUniform1i(effectTextureUniform, 1);

                //specify matrix as uniform
                glUniformMatrix4fv(effectMatrixUniform,1,false,transformMatrix,0);

                //specify effect parameters as uniforms
                glUniform1f(brightnessUniform, brightness);
                glUniform1f(contrastUniform, contrast);
                glUniform1f(saturationUniform, saturation);

                //position coordinates
                glBindBuffer(GL_ARRAY_BUFFER, effectBuffer);

                // effectBuffer maps the bottom of the target to t = 1, so the readback image is
                // vertically flipped compared with the screen pass.
                glEnableVertexAttribArray(effectPositionAttrib);
                glEnableVertexAttribArray(effectTexCoordAttrib);
                glVertexAttribPointer(effectPositionAttrib, 2, GL_FLOAT, false, 16, 0);
                glVertexAttribPointer(effectTexCoordAttrib, 2, GL_FLOAT, false, 16, 8);
                glBindBuffer(GL_ARRAY_BUFFER,0);

                //draw
                glDrawArrays(GL_TRIANGLES, 0, 6);

                //probably not needed
                GLES20.glPixelStorei(GL_PACK_ALIGNMENT,4);

                // glReadPixels starts at the bottom row; with the flipped effect quad that row is
                // the image's top, so rows come out top row first, each pixel as bytes R, G, B, A.
                glReadPixels(0,0,frameWidth,frameHeight,GL_RGBA,GL_UNSIGNED_BYTE,resultPixels);

                int errCode = GLES20.glGetError();
                // glGetError reports any error flag raised earlier in this frame too, not only one
                // from the read.
                if(errCode!=GLES20.GL_NO_ERROR){
                    Log.e("OpenGL error", "Error reading pixels ("+errCode+")");
                    //notify capture failure on the UI thread, like the callbacks below
                    new Handler(Looper.getMainLooper()).post(failCallback);
                } else {
                    // The success callback goes to the main looper; without one the fail callback,
                    // if present, is posted instead.
                    if(readCallback !=null){
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(readCallback);
                    } else if(failCallback!=null){
                        //no read callback, notify failure instead
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(failCallback);
                    }
                }

                //clear callbacks
                readCallback = null;
                // Callbacks and the request are cleared so each capture completes at most once; a
                // new capture needs a new requestCapture.
                failCallback = null;

                //clear capture mode
                captureRequested = false;
            }

            /***************
             * PART 2
             **************/

            glActiveTexture(GL_TEXTURE1);
            // Screen pass: runs on every frame, captures included, drawing filterTexture from unit
            // 1 through colorProgram.
            glBindTexture(GL_TEXTURE_2D, filterTexture);

            // The screen viewport is inset by the margins. Example: a 1080x1920 surface with
            // viewportY 240 gets viewport (0, 240, 1080, 1440).
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            glUseProgram(colorProgram);

            //Surface view's viewport
            glViewport(viewportX, viewportY, surfaceWidth - viewportX * 2, surfaceHeight - viewportY * 2);

            //specify texture unit as uniform value
            glUniform1i(effectTextureUniform, 1);

            //specify matrix as uniform
            glUniformMatrix4fv(effectMatrixUniform, 1, false, transformMatrix, 0);

            //specify effect parameters as uniforms
            glUniform1f(brightnessUniform, brightness);
            glUniform1f(contrastUniform, contrast);
            glUniform1f(saturationUniform, saturation);

            //position coordinates
            glBindBuffer(GL_ARRAY_BUFFER, outputBuffer);

            // These pointers read outputBuffer, whose coordinates keep the picture upright on
            // screen.
            glEnableVertexAttribArray(effectPositionAttrib);
            glEnableVertexAttribArray(effectTexCoordAttrib);
            glVertexAttribPointer(effectPositionAttrib, 2, GL_FLOAT, false, 16, 0);
            glVertexAttribPointer(effectTexCoordAttrib, 2, GL_FLOAT, false, 16, 8);

            glBindBuffer(GL_ARRAY_BUFFER, 0);

            //draw
            glDrawArrays(GL_TRIANGLES, 0, 6);

            // Only logs; the frame is still shown.
            if(glGetError()!=GLES20.GL_NO_ERROR){
                Log.e("ERROR","OpenGL error somewhere");
            }

        }

        /**
         * Stores the surface size for the viewport; the margins are not recomputed here and keep
         * the values from computeViewport.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            requestRender();
        }

        /**
         * Order matters: setFilterType marks the plain program to be compiled on the first frame,
         * loadSourceTexture sets the frame size that initFramebuffers needs, and the vertex
         * buffers are uploaded before any frame can draw.
         */
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

            /****** initialize framebuffers for filters *****/

            glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

            //set default program
            setFilterType(FilterType.NONE);

            // On the first surface this uploads the texture; once loaded it returns 0 without
            // loading again.
            inputTexture = loadSourceTexture();
            initFramebuffers();

            int[] params = new int[4];

            //get information about max renderbuffer and texture size
            glGetIntegerv(GL_MAX_RENDERBUFFER_SIZE,params,0);
            // These limits are only logged; loadSourceTexture does its own size check.
            glGetIntegerv(GL_MAX_TEXTURE_SIZE,params,2);

            Log.d("Params", "They are: "+params[0] +", "+
                    params[1] + ", "+params[2] + ", "+params[3]);

            //NDC coordinates
            float[] positionCoords = {
                    -1.0f, -1.0f, 0.0f,1.0f,
                    1.0f, -1.0f, 1.0f, 1.0f,
                    1.0f, 1.0f, 1.0f, 0.0f,
                    1.0f, 1.0f, 1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f, 0.0f,
                    -1.0f, -1.0f, 0.0f, 1.0f
            };

            // positionCoords rows are (x, y, s, t) for two triangles covering the square; t is 1
            // at the bottom, so the bitmap's top row lands at the top of the filter framebuffer.
            FloatBuffer vertexData = ByteBuffer
                    .allocateDirect(positionCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            // put advances the position to the end; resetting it to 0 lets glBufferData read from
            // the start.
            vertexData.put(positionCoords).position(0);

            // Sized from positionCoords because all three arrays hold 24 floats.
            FloatBuffer effectData = ByteBuffer
                    .allocateDirect(positionCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            float[] effectCoords = {
                    -1.0f, -1.0f, 0.0f,1.0f,
                    1.0f, -1.0f, 1.0f, 1.0f,
                    1.0f, 1.0f, 1.0f, 0.0f,
                    1.0f, 1.0f, 1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f, 0.0f,
                    -1.0f, -1.0f, 0.0f, 1.0f
            };
            // Same layout as positionCoords, so the capture pass flips filterTexture vertically
            // again and the read rows come out top row first.
            effectData.put(effectCoords).position(0);


            FloatBuffer outData = ByteBuffer
                    .allocateDirect(positionCoords.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            float[] outCoords = {
                    //FULL screen coordinates
                    -1.0f, -1.0f, 0.0f, 0.0f,
                    1.0f, -1.0f, 1.0f, 0.0f,
                    1.0f, 1.0f, 1.0f, 1.0f,
                    1.0f, 1.0f, 1.0f, 1.0f,
                    -1.0f, 1.0f, 0.0f, 1.0f,
                    -1.0f, -1.0f, 0.0f, 0.0f
            };

            // Here t is 0 at the bottom: filterTexture holds the image's bottom at t = 0, so the
            // screen shows it upright.
            outData.put(outCoords).position(0);


            int vboIds[] = new int[3];

            // Three buffer names: filter pass, capture pass and screen pass.
            glGenBuffers(3,vboIds,0);
            quadBuffer = vboIds[0];
            effectBuffer = vboIds[1];
            outputBuffer = vboIds[2];

            glBindBuffer(GL_ARRAY_BUFFER, quadBuffer);
            // Size in bytes: 24 floats times 4 = 96.
            glBufferData(GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData, GL_STATIC_DRAW);

            glBindBuffer(GL_ARRAY_BUFFER, effectBuffer);
            glBufferData(GL_ARRAY_BUFFER, effectData.capacity() * 4, effectData, GL_STATIC_DRAW);

            glBindBuffer(GL_ARRAY_BUFFER, outputBuffer);
            glBufferData(GL_ARRAY_BUFFER, outData.capacity() * 4, outData, GL_STATIC_DRAW);

            glBindBuffer(GL_ARRAY_BUFFER,0);
        }

        /**
         * Computes margins so the picture keeps the display's aspect ratio within the preview
         * area, then shrinks the container's content box by them to get the touch bounds. Example:
         * preview 1080x1920 (0.5625) and display 1080x1440 (0.75) take the else branch: viewportY
         * = (1920 - 0.5625 * 1920 / 0.75) / 2 = 240, viewportX = 0.
         */
        private void computeViewport(int displayWidth, int displayHeight, double previewWidth, double previewHeight){

            double previewAR = previewWidth/previewHeight;
            double displayAR = (double)displayWidth/(double)displayHeight;

            // A preview wider than the display needs side margins; otherwise top and bottom
            // margins.
            if(previewAR > displayAR){
                viewportY=0;
                viewportX=(int)((previewWidth-displayAR*previewWidth/previewAR)/2.0);
            } else {
                viewportX=0;
                viewportY=(int)((previewHeight-previewAR*previewHeight/displayAR)/2.0);
            }

            //actual drawn bounds
            bounds.left = container.getLeft() + container.getPaddingLeft();
            // Bounds start as the container's area inside its padding, in the container's parent
            // coordinates, the same space onTouchEvent uses.
            bounds.right = container.getLeft() + container.getWidth() - container.getPaddingRight();
            bounds.top = container.getTop() + container.getPaddingTop();
            bounds.bottom = container.getTop()+container.getHeight() - container.getPaddingBottom();
            // The margins shrink the bounds so touches in the letterbox band count as outside.
            bounds.left+=viewportX;
            bounds.right-=viewportX;
            bounds.top+=viewportY;
            bounds.bottom-=viewportY;

            //viewport dirty flag
            viewportDirty = false;
        }

        /**
         * Compiles and links a vertex and fragment shader pair. Returns the program name, or 0
         * after logging the info log and deleting the objects created so far; callers treat 0 as
         * failure.
         */
        private int compileProgram(String vertexShaderSource, String fragmentShaderSource){
            int vshader = 0;
            int fshader = 0;

            int shaderStatus[]  = new int[3];

            //create vertex shader
            vshader = glCreateShader(GL_VERTEX_SHADER);

            //load source
            glShaderSource(vshader,vertexShaderSource);

            //compile
            glCompileShader(vshader);

            //verify compilation
            glGetShaderiv(vshader,GL_COMPILE_STATUS,shaderStatus,0);
            // A vertex shader failure stops before the fragment shader is created.
            if(shaderStatus[0]!=GL_TRUE){
                Log.e("GL_ERROR_VSHADER", glGetShaderInfoLog(vshader));
                glDeleteShader(vshader);
                return 0;
            }

            //create fragment shader
            fshader = glCreateShader(GL_FRAGMENT_SHADER);

            //load source
            glShaderSource(fshader,fragmentShaderSource);

            //compile
            glCompileShader(fshader);

            //verify compilation
            glGetShaderiv(fshader,GL_COMPILE_STATUS,shaderStatus,1);
            // Both shaders exist at this point, so both are deleted.
            if(shaderStatus[1]!=GL_TRUE){
                Log.e("GL_ERROR_FSHADER", glGetShaderInfoLog(fshader));
                glDeleteShader(vshader);
                glDeleteShader(fshader);
                return 0;
            }

            //create program
            int program = glCreateProgram();

            //attach shaders
            glAttachShader(program,vshader);
            glAttachShader(program,fshader);

            //link program
            glLinkProgram(program);

            //check if linking was successfull
            glGetProgramiv(program,GL_LINK_STATUS,shaderStatus,2);
            // Link failure deletes the program as well as both shaders.
            if(shaderStatus[2]!=GL_TRUE){
                Log.e("GL_ERROR_LINK", glGetProgramInfoLog(program));
                glDeleteShader(vshader);
                glDeleteShader(fshader);
                glDeleteProgram(program);
                return 0;
            }

            return program;
        }

        /**
         * Runs once; later calls return immediately. The filter framebuffer receives every filter
         * pass.
         */
        void initFramebuffers(){
            if(framebuffersReady) return;

            /* every filter process should write its result to this internal framebuffer */

            setupFilterFramebuffer();

            //set framebuffers ready flag
            framebuffersReady = true;

            /* source bitmap may be recycled now */
            if(textureLoaded) sourceBitmap.recycle();

        }

        /**
         * Same layout as the filter framebuffer but with nearest magnification; sized by the
         * arguments, which are the frame size. Only the framebuffer name is kept, and a new one is
         * made on each call.
         */
        private void createReadbackFramebuffer(int width, int height){
            int[] drawFHandle = new int[3];

            //frame buffer generation
            glGenFramebuffers(1, drawFHandle, 0);
            //texture generation
            glGenTextures(1, drawFHandle, 1);
            //depth buffer generation
            glGenRenderbuffers(1, drawFHandle, 2);

            // Zero-filled array used only for initial texture storage.
            readbackPixels = IntBuffer.wrap(new int[width * height]);

            //set texture unit 1 active
            glActiveTexture(GL_TEXTURE1);

            //set texture
            glBindTexture(GL_TEXTURE_2D, drawFHandle[1]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT);

            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, readbackPixels);

            //set render buffer
            glBindRenderbuffer(GL_RENDERBUFFER,drawFHandle[2]);
            glRenderbufferStorage(GL_RENDERBUFFER,GL_DEPTH_COMPONENT16,width,height);

            //asociate everything with naew framebuffer
            glBindFramebuffer(GL_FRAMEBUFFER,drawFHandle[0]);
            glFramebufferTexture2D(GL_FRAMEBUFFER,GL_COLOR_ATTACHMENT0,GL_TEXTURE_2D,drawFHandle[1],0);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER,GL_DEPTH_ATTACHMENT,GL_RENDERBUFFER,drawFHandle[2]);

            //check if the operations were successfull
            int frameBuffStatus = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            // Throws on the GL thread, so a capture with an incomplete framebuffer posts neither
            // callback.
            if (frameBuffStatus != GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer incomplete: " + frameBuffStatus);
            }

            //unbind
            glBindTexture(GL_TEXTURE_2D,0);
            glBindRenderbuffer(GL_RENDERBUFFER,0);
            glBindFramebuffer(GL_FRAMEBUFFER,0);

            //keep names
            readbackFramebuffer = drawFHandle[0];
        }

        /**
         * Only records the choice; compiling must wait for prepareProgram on the GL thread.
         */
        void setFilterType(FilterType filterType){
            this.filterType = filterType;
            this.programDirty = true;
        }

        /**
         * Replaces any pending callbacks. The next frame reads the pixels and posts one callback
         * on the main looper, where onRead can fetch them with getResultBuffer.
         */
        public void requestCapture(Runnable onRead, Runnable onFail){
            this.readCallback = onRead;
            this.failCallback = onFail;
            this.captureRequested = true;

            //force redraw
            requestRender();
        }

    }

    /**
     * prepareProgram has a shader case for each value; NONE is the plain copy and the fallback
     * after a compile failure.
     */
    public enum FilterType {NONE, FISHEYE, SEPIA, B_AND_W, CARTOONIFY}

}
