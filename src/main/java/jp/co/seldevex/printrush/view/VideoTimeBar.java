/*
 * Custom view that draws a trim bar, with a start and an end handle bitmap joined by two lines and
 * an optional current-position marker between them. onLayout fixes the bounds and all three
 * rectangles once. A touch-down selects a handle, moves drag it, and each drag keeps at least
 * minGap of time between the handles and reports the handle's time to the listener. Pixels map
 * linearly to time over the track width minus both handle widths. setCurrentPosition, resetHandles
 * and onDraw need onLayout to have run first, and the listener must be set before any touch,
 * because it is called without a null check.
 */
package jp.co.seldevex.printrush.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;

public class VideoTimeBar extends View {
    public interface OnTimeBarChangeListener {
        void onPositionChanged(boolean isStart, int position);
        void onTouched();
    }

    private Bitmap startHandleImage;
    private Bitmap endHandleImage;
    private Bitmap currentPositionImage;

    private Paint linePaint;

    private Rect startHandleRect;
    private Rect endHandleRect;
    private Rect currentPositionRect;
    private Rect bounds;

    private int startHandleWidth;
    private int endHandleWidth;
    private int currentPositionWidth;

    /**
     * 0 means no handle is grabbed. It is set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private int touchedHandle = 0; // 1: start, 2: end
    /**
     * Drags move a handle by the x distance since this point, not to the absolute touch x.
     */
    private Point lastTouchPoint;

    /**
     * Static, so every instance shares it and each initialize overwrites it. It is both the
     * horizontal inset of bounds and the extra horizontal hit slop around each handle.
     */
    private static int handleMargin;

    private boolean currentPositionVisible = false;

    private boolean touchEnabled = true;
    /**
     * Smallest allowed time between the handles, in the same units as totalDuration.
     */
    private int minGap = 1000;
    private int totalDuration = 30 * 1000;

    private OnTimeBarChangeListener timeBarChangeListener;

    public VideoTimeBar(Context context) {
        super(context);
        initialize();
    }

    public VideoTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VideoTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Percent is a fraction of the track. Example: bounds width 500 and handle widths 40 each give
     * a totalWidth of 420, so 0.5 puts left 210 px after the start handle's current right edge,
     * not after the bounds start.
     */
    public void setCurrentPosition(float percent) {
        int totalWidth = bounds.width() - startHandleWidth - endHandleWidth;
        currentPositionRect.left = startHandleRect.right + (int) (percent * totalWidth);
        currentPositionRect.right = currentPositionRect.left + this.currentPositionWidth;

        // Only a negative percent gets here. The rectangle stays moved, but no redraw is
        // requested.
        if (currentPositionRect.left < startHandleRect.right) {
            return;
        }

        // Passing the end handle hides the marker until showCurrentPosition is called again.
        if (currentPositionRect.right > endHandleRect.left) {
            currentPositionVisible = false;
        }

        invalidate();
    }

    /**
     * Does not invalidate, so the marker appears on the next draw.
     */
    public void showCurrentPosition() {
        this.currentPositionVisible = true;
    }

    public void hideCurrentPosition() {
        this.currentPositionVisible = false;
        invalidate();
    }

    /**
     * Example: minGap 3000 with duration 2000 gives minGap 200. A duration of 2000 or less
     * disables touch, and no later call turns it back on.
     */
    public void setStepAndDuration(int minGap, int duration) {
        this.minGap = minGap;
        this.totalDuration = duration;
        if (this.totalDuration < this.minGap)
            this.minGap = this.totalDuration / 10;
        if (duration <= 2 * 1000)
            touchEnabled = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bounds == null) {
            // Runs only while bounds is null, so later layouts keep the first size. The 4 px
            // vertical inset leaves room for the marker, which reaches 4 px beyond bounds.
            bounds = new Rect(handleMargin, 4, right - left - handleMargin, bottom - top - 4);

            // Each width keeps its bitmap's aspect ratio at the bounds height. Example: height 80
            // with a 30x60 image gives 40.
            this.startHandleWidth = bounds.height() * startHandleImage.getWidth() / startHandleImage.getHeight();
            this.endHandleWidth = bounds.height() * endHandleImage.getWidth() / endHandleImage.getHeight();
            this.currentPositionWidth = bounds.height() * currentPositionImage.getWidth() / currentPositionImage.getHeight();

            // startHandle intialization
            startHandleRect = new Rect();
            startHandleRect.left = bounds.left;
            startHandleRect.top = bounds.top;
            startHandleRect.bottom = bounds.bottom;
            startHandleRect.right = bounds.left + this.startHandleWidth;

            // endHandle intialization
            endHandleRect = new Rect();
            endHandleRect.right = bounds.right;
            endHandleRect.top = bounds.top;
            endHandleRect.bottom = bounds.bottom;
            endHandleRect.left = bounds.right - this.endHandleWidth;

            currentPositionRect = new Rect();
            currentPositionRect.left = bounds.left;
            // The marker is 4 px taller than the handles at both top and bottom.
            currentPositionRect.top = bounds.top - 4;
            currentPositionRect.right = bounds.left + currentPositionWidth;
            currentPositionRect.bottom = bounds.bottom + 4;
        }

    }

    // check if point is inside handle rectangle
    private boolean isInsideHandle(Rect rect, int x, int y) {
        // Copies the rectangle so the handle itself is not changed. Slop is added horizontally
        // only.
        Rect hitRect = new Rect(rect);
        hitRect.left -= handleMargin;
        hitRect.right += handleMargin;
        return hitRect.contains(x, y);
    }

    private void onTouchDown(int x, int y) {
        int touchedHandle = 0;
        // Start is checked first, so where both slop areas overlap, the start handle wins.
        if (isInsideHandle(startHandleRect, x, y)) {
            touchedHandle = 1;
        } else if (isInsideHandle(endHandleRect, x, y)) {
            touchedHandle = 2;
        }

        this.touchedHandle = touchedHandle;
        lastTouchPoint = new Point(x, y);
        invalidate();
    }

    private void dragHandle(int x, int y) {

        // Track width in pixels that maps to totalDuration.
        int totalWidth = bounds.width() - this.startHandleWidth - this.endHandleWidth;
        switch (this.touchedHandle) {
            case 1:
                startHandleRect.left = startHandleRect.left + (x - lastTouchPoint.x);

                startHandleRect.right = startHandleRect.left + this.startHandleWidth;
                if (startHandleRect.left < bounds.left) {
                    startHandleRect.left = bounds.left;
                    startHandleRect.right = startHandleRect.left + this.startHandleWidth;
                }
                // Minimum pixel gap. Example: 420 * 1000 / 30000 = 14, so a start handle closer
                // than 14 px to the end handle is pushed back left.
                if (endHandleRect.left - startHandleRect.right < totalWidth * minGap / totalDuration) {
                    startHandleRect.right = endHandleRect.left - minGap * totalWidth / totalDuration;
                    startHandleRect.left = startHandleRect.right - this.startHandleWidth;
                }

                // Gives 0 at the leftmost position. Example: a right edge 210 px beyond the
                // leftmost gives 210 * 30000 / 420 = 15000.
                timeBarChangeListener.onPositionChanged(true,
                        (startHandleRect.right - bounds.left - startHandleWidth) * totalDuration / totalWidth);
                lastTouchPoint = new Point(x, y);
                invalidate();
                return;
            case 2:
                endHandleRect.left = endHandleRect.left + (x - lastTouchPoint.x);
                endHandleRect.right = endHandleRect.left + this.endHandleWidth;
                if (endHandleRect.right > bounds.right) {
                    endHandleRect.right = bounds.right;
                    endHandleRect.left = endHandleRect.right - this.endHandleWidth;
                }
                // The gap check runs after the bounds clamp, so the gap rule decides the final
                // position.
                if (endHandleRect.left - startHandleRect.right < totalWidth * minGap / totalDuration) {
                    endHandleRect.left = startHandleRect.right + minGap * totalWidth / totalDuration;
                    endHandleRect.right = endHandleRect.left + this.endHandleWidth;
                }

                Logger.logDebug("phucdl", "right_left: " + endHandleRect.left);
                Logger.logDebug("phucdl", "time bar: " + totalWidth);

                // At the rightmost position, endLeft - bounds.left - startWidth equals totalWidth,
                // so this reports totalDuration.
                timeBarChangeListener.onPositionChanged(false,
                        (endHandleRect.left - bounds.left - startHandleWidth) * totalDuration / totalWidth);
                lastTouchPoint = new Point(x, y);
                invalidate();
            // Case 2 falls through to this return.
            default:
                return;
        }
    }

    /**
     * Called by every constructor. Decodes the three bitmaps, sets up the line paint and sets the
     * shared margin.
     */
    private void initialize() {
        // initialize resources
        AppUtils.computeScale(getContext());

        startHandleImage = BitmapFactory.decodeResource(getResources(), R.drawable.cut_start_point);
        endHandleImage = BitmapFactory.decodeResource(getResources(), R.drawable.cut_end_point);
        currentPositionImage = BitmapFactory.decodeResource(getResources(), R.drawable.controller_current);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.title_pink));
        linePaint.setStrokeWidth(2);
        handleMargin = (int) getResources().getDimension(R.dimen.d10);
    }

    public void setOnTimeBarChangeListener(OnTimeBarChangeListener timeBarChangeListener) {
        this.timeBarChangeListener = timeBarChangeListener;
    }

    /**
     * Puts both handles back at the ends without calling the listener.
     */
    public void resetHandles() {
        startHandleRect.left = bounds.left;
        startHandleRect.right = startHandleRect.left + startHandleWidth;
        endHandleRect.right = bounds.right;
        endHandleRect.left = endHandleRect.right - endHandleWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Top and bottom edges span from the start handle's left to the end handle's right,
        // framing the handles.
        canvas.drawLine(startHandleRect.left, startHandleRect.top, endHandleRect.right, endHandleRect.top, linePaint);
        canvas.drawLine(startHandleRect.left, startHandleRect.bottom, endHandleRect.right, endHandleRect.bottom, linePaint);

        // The marker is drawn only when it is flagged visible and lies strictly between the
        // handles.
        if (currentPositionVisible
                && currentPositionRect.left > startHandleRect.right
                && currentPositionRect.right < endHandleRect.left)
            canvas.drawBitmap(currentPositionImage, null, currentPositionRect, null);

        // Handles are drawn last, so they cover the lines.
        canvas.drawBitmap(startHandleImage, null, startHandleRect, null);
        canvas.drawBitmap(endHandleImage, null, endHandleRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With touch disabled, the listener is not called and the view falls back to default
        // handling.
        if (!touchEnabled) {
            return super.onTouchEvent(ev);
        }

        // Fires for every event, including moves and ups.
        timeBarChangeListener.onTouched();
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                // Returning true on a handle hit claims the gesture, so the following move events
                // reach this view. A miss falls through to super.
                if (this.touchedHandle != 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchedHandle != 0) {
                    dragHandle(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touchedHandle = 0;
                break;
            case MotionEvent.ACTION_UP:
                this.touchedHandle = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
