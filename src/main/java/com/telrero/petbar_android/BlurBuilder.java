package com.telrero.petbar_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;

import com.telrero.petbar_android.util.logging.Logger;

/**
 * Screenshots a view and blurs a copy scaled by SCALE_FACTOR, so the result is smaller than the
 * view.
 */
public class BlurBuilder {

    // scaleFactor: number between 0 and 1. Using a smaller scaleFactor value may be required
    // due to memory restrictions. Smaller scaleFactor values result in blurrier images.
    // radius: number up to 25 indicating the radius of the blur. Note, larger blur radii result in a slower blur
    private static final float SCALE_FACTOR = 0.5f;
    private static final float LARGE_RADIUS = 24f;
    /**
     * This smaller radius is used when largeRadius is false.
     */
    private static final float BLACK_RADIUS = 10f;

    /**
     * Builds a new blur of the desired view (a screenshot of a view)
     * Returns null if tempBitmap memory allocations errors.
     *
     * @param toBlur A view to blur
     * @return a new blurred bitmap
     */
    public static Bitmap blur(View toBlur, boolean largeRadius) {
        // This is null only if allocating the screenshot ran out of memory. In that case no blur
        // is attempted.
        Bitmap screenshot = captureView(toBlur);
        if (screenshot == null) {
            return null;
        }
        return blurBitmap(toBlur.getContext(), screenshot, largeRadius ? LARGE_RADIUS : BLACK_RADIUS);
    }

    /**
     * Blurs a downscaled copy of the bitmap with RenderScript.
     */
    private static Bitmap blurBitmap(Context context, Bitmap bitmapToBlur, float radius) {
        // At a scale of 0.5, a 1080x1920 view is blurred and returned as 540x960.
        int width = Math.round(bitmapToBlur.getWidth() * SCALE_FACTOR);
        int height = Math.round(bitmapToBlur.getHeight() * SCALE_FACTOR);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmapToBlur, width, height, false);
        Bitmap blurredBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript tempRS = RenderScript.create(context);

        // Allocate memory for Renderscript to work with
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(tempRS, Element.U8_4(tempRS));
        Allocation tmpIn = Allocation.createFromBitmap(tempRS, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(tempRS, blurredBitmap);

        // Configure the blur
        blur.setRadius(radius);
        blur.setInput(tmpIn);

        // Perform the Renderscript
        blur.forEach(tmpOut);

        // Copy the final bitmap created by the out Allocation to the outBitmap
        tmpOut.copyTo(blurredBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        blur.destroy();
        tempRS.destroy();
        return blurredBitmap;
    }


    /**
     * Allocates memory for a new screenshot bitmap and creates a new
     * Canvas using the bitmap reference then calls View.draw(canvas).
     *
     * @param tempView the view to blur
     * @return a Bitmap representing the View
     */
    private static Bitmap captureView(View tempView) {
        Bitmap screenshot;
        try {
            // The view must already be laid out. A zero width or height makes createBitmap throw
            // IllegalArgumentException, which is not caught here.
            screenshot = Bitmap.createBitmap(tempView.getWidth(), tempView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);

            tempView.draw(c);
            return screenshot;
        } catch (OutOfMemoryError exception) {
            Logger.logWithPriority(Log.ERROR, "OUT_OF_MEMORY", "Memory error allocating Bitmap/Canvas during BlurBuilder.getScreenshot");
            return null;
        }
    }

}
