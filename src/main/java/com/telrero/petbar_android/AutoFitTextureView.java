/*
 * Sizes the texture view to the largest box that fits inside the sizes offered by the parent while
 * keeping the aspectWidth:aspectHeight ratio. When either ratio term is zero, it takes the offered
 * sizes as they are.
 */
package com.telrero.petbar_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that keeps an aspect ratio while measuring, if one is set.
 */
public class AutoFitTextureView extends TextureView {

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero term means no ratio is in force, and it also keeps the divisions below from
        // dividing by zero.
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // Example: width 1080, height 1920, ratio 4:3 gives 1920*4/3 = 2560, which is more than
        // 1080, so width limits the size and height becomes 1080*3/4 = 810. Integer division
        // rounds each result down.
        if (width < height * aspectWidth / aspectHeight) {
            setMeasuredDimension(width, width * aspectHeight / aspectWidth);
        } else {
            setMeasuredDimension(height * aspectWidth / aspectHeight, height);
        }
    }

}
