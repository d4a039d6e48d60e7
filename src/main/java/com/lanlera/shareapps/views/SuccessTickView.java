/*
 * The first time the view becomes shown, startTick runs a custom Animation whose only effect is to
 * copy its interpolated time into progress and invalidate. onSizeChanged rebuilds the two-stroke
 * tick path for the current size, and onDraw strokes the first progress fraction of that path's
 * length. The listener is stored so it can also be given to an animation created later.
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Draws a check mark that is stroked in, short arm first, as soon as the view is shown. The
 * listener given to setAnimationListener hears when the tick is complete.
 */
public class SuccessTickView extends View {
    private static final long TICK_DURATION = 750;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private final Path drawnPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * 0 draws nothing and 1 draws the whole tick. It keeps its last value after the animation
     * ends, so the finished tick stays drawn.
     */
    private float progress = 0f;
    private boolean started = false;
    private Animation tickAnimation;
    private Animation.AnimationListener animationListener;

    public SuccessTickView(Context context) {
        super(context);
        init();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
        if (tickAnimation != null) {
            tickAnimation.setAnimationListener(listener);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown needs this view and every ancestor visible and attached, so a parent becoming
        // visible can also start it; started limits it to one run per instance.
        if (!started && isShown()) {
            started = true;
            startTick();
        }
    }

    private void startTick() {
        progress = 0f;
        tickAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // No matrix or alpha is set on the Transformation, so the animation only drives
                // redraws of this view.
                progress = interpolatedTime;
                invalidate();
            }
        };
        tickAnimation.setDuration(TICK_DURATION);
        tickAnimation.setAnimationListener(animationListener);
        startAnimation(tickAnimation);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The tick fits a centred square. Example: 200 by 100 gives size 100, left 50, top 0,
        // stroke width 10, and points (75,52), (93,70), (127,34).
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        paint.setStrokeWidth(size / 10f);
        tickPath.reset();
        tickPath.moveTo(left + size * 0.25f, top + size * 0.52f);
        tickPath.lineTo(left + size * 0.43f, top + size * 0.70f);
        tickPath.lineTo(left + size * 0.77f, top + size * 0.34f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0f) {
            return;
        }
        // Measured again each draw because onSizeChanged may have rebuilt the path. The short arm
        // is about 0.25 of size long and the long arm about 0.50, so the short arm is complete at
        // progress of roughly 0.34.
        pathMeasure.setPath(tickPath, false);
        drawnPath.reset();
        // startWithMoveTo true makes the segment begin with a move to the tick's first point.
        pathMeasure.getSegment(0, pathMeasure.getLength() * progress, drawnPath, true);
        canvas.drawPath(drawnPath, paint);
    }
}
