/*
 * Clips the image to a rounded rectangle whose corner radius is 4 dip, converted to whole pixels
 * in each constructor.
 */
package com.zalrebex.replyall.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Custom ImageView that clips its content to rounded corners
 * 
 */
public class RoundedImageView extends ImageView {
    private final int radius;

    public RoundedImageView(Context context) {
        super(context);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources()
                .getDisplayMetrics());
        // The cast truncates, so 4 dip at density 2.625 gives 10.5 and becomes a 10 px radius.
        radius = (int) px;
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources()
                .getDisplayMetrics());
        radius = (int) px;
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources()
                .getDisplayMetrics());
        radius = (int) px;        
    } 
    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw so the clip follows the view's current width and
        // height.
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        try {
            canvas.clipPath(clipPath);
        } catch (UnsupportedOperationException x) {
            // Clipping unsupported on this canvas; draw unclipped
        }
        // Drawing after the clip keeps the image inside the rounded outline.
        super.onDraw(canvas);
    }    
    
}
