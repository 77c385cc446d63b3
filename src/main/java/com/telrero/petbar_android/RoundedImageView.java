/*
 * Image view that rounds the corners of bitmap images it is given and shows other drawables
 * unchanged; the corner radius is derived from the bitmap's width.
 */
package com.telrero.petbar_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedImageView extends androidx.appcompat.widget.AppCompatImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {

        // A null drawable is ignored entirely, so passing null does not clear the image already
        // shown.
        if (drawable == null) { return; }

        if(drawable == null) { return; } ;

        // Only bitmap drawables can be rounded; anything else is shown as is.
        if (!(drawable instanceof BitmapDrawable)) {
            super.setImageDrawable(drawable);
            return;
        }

        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // The bitmap is rewrapped in a new rounded drawable; the original BitmapDrawable is not
        // displayed.
        RoundedBitmapDrawable roundedBitmapDrawable =
               RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // The radius is one tenth of the bitmap width, e.g. 200 px wide gives a 20 px corner
        // radius.
        roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getWidth()) * 0.1f);
        super.setImageDrawable(roundedBitmapDrawable);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {super(context, attrs);}

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
