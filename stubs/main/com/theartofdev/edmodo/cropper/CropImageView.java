// Stands in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not served): shows the image
// with the frame of the part that will be kept, and its guidelines.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    /**
     * Only OFF and ON exist here; the library also has ON_TOUCH, which shows the guidelines while
     * the frame is being moved.
     */
    public enum Guidelines { OFF, ON }

    private final Paint paint = new Paint();
    private Guidelines guidelines = Guidelines.ON;
    private boolean fixAspectRatio;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    void setOptions(Guidelines guidelines, boolean fixAspectRatio) {
        this.guidelines = guidelines;
        this.fixAspectRatio = fixAspectRatio;
        invalidate();
    }

    /** The part of a width x height image that is kept: the centred square, or all of it. */
    static Rect cropRect(int width, int height, boolean fixAspectRatio) {
        // With a fixed ratio this is always the centred square, where the library uses its set
        // aspect ratio, 1:1 by default.
        if (!fixAspectRatio) return new Rect(0, 0, width, height);
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable image = getDrawable();
        if (image == null) return;
        RectF frame = new RectF(cropRect(image.getIntrinsicWidth(), image.getIntrinsicHeight(), fixAspectRatio));
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, paint);
        if (guidelines != Guidelines.ON) return;
        for (int i = 1; i < 3; i++) {
            float x = frame.left + frame.width() * i / 3;
            float y = frame.top + frame.height() * i / 3;
            canvas.drawLine(x, frame.top, x, frame.bottom, paint);
            canvas.drawLine(frame.left, y, frame.right, y, paint);
        }
    }
}
