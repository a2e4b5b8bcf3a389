// Stand-in for the CircularSeekBar library, which no registry here serves: a small working view. A touch sets
// the progress from its angle within 0..max (android:max in the layout).
package me.tankery.lib.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

    /**
     * The library's callbacks also receive the seek bar and, for progress, a fromUser flag; this
     * interface passes fewer arguments.
     */
    public interface OnCircularSeekBarChangeListener {
        void onStopTrackingTouch();

        void onProgressChanged(CircularSeekBar circularSeekBar, float progress);

        void onStartTrackingTouch();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float max;
    private float progress;
    private int circleColor = 0xFFD3D3D3;
    private int circleProgressColor = 0xFFFA8072;
    private int pointerColor = 0xFFCB4154;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library reads its own cs_max attribute; this stub reads android:max with a default
        // of 100.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public float getProgress() { return progress; }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getCircleColor() { return circleColor; }

    public void setCircleColor(int color) { circleColor = color; invalidate(); }

    public int getCircleProgressColor() { return circleProgressColor; }

    public void setCircleProgressColor(int color) { circleProgressColor = color; invalidate(); }

    public int getPointerColor() { return pointerColor; }

    public void setPointerColor(int color) { pointerColor = color; invalidate(); }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 20f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float sweep = 360 * progress / max;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(circleColor);
        canvas.drawOval(oval, paint);
        paint.setColor(circleProgressColor);
        canvas.drawArc(oval, -90, sweep, false, paint);
        double angle = Math.toRadians(sweep - 90);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pointerColor);
        canvas.drawCircle(oval.centerX() + oval.width() / 2 * (float) Math.cos(angle),
                oval.centerY() + oval.height() / 2 * (float) Math.sin(angle), stroke, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch();
        }
        // Any touch point here moves the progress, while the library reacts only to touches near
        // its ring.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // clockwise from the top
            double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f)) + 90;
            setProgress((float) ((degrees + 360) % 360 / 360 * max));
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch();
        }
        return true;
    }
}
