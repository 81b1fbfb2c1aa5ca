/*
 * Draws a translucent black layer over its whole area with a round hole in the middle. The hole's
 * radius is recomputed at every size change and read back through getRadius.
 */
package com.example.sj.aobo.beginnerappasversion.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the camera preview but for a clear centred circle, where the face goes.
 */
public class MaskView extends View {
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float radius;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0xB3000000);
        // With even-odd fill, points inside both the rectangle and the circle are crossed twice
        // and left unpainted, which makes the hole.
        path.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For a 1080 by 1920 view the radius is 1080 × 0.4 = 432 pixels.
        radius = Math.min(w, h) * 0.4F;
        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.addCircle(w / 2F, h / 2F, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, shade);
    }

    /**
     * The clear circle's radius in pixels.
     */
    public float getRadius() {
        return radius;
    }
}
