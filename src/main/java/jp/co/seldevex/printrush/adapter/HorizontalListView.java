/*
 * Scrolls a horizontal strip of adapter items by tracking one offset in content pixels. Every
 * layout pass detaches all children into a spare pool and clamps the offset. It then walks the
 * items from position 0, measuring unknown widths and attaching only the items that overlap the
 * visible window. Measured widths are cached in itemWidths and reset whenever the adapter or its
 * data change, and itemLeft estimates positions from them. Touch handling turns horizontal drags
 * past the slop into offset changes and taps into item clicks mapped through firstPosition.
 */
package jp.co.seldevex.printrush.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * List that lays its items out side by side and scrolls them by drag. Only the items in sight are
 * attached; their views are handed back to the adapter as convert views. Each item is measured
 * at the list's height, its width from its layout params or its own measure.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Told of each scroll, in pixels: positive when the content moves left (towards later items).
     */
    public interface OnScrollListener {
        void onScrolled(float dx);
    }

    private ListAdapter adapter;
    private OnScrollListener scrollListener;
    private boolean scrollable = true;

    /** Pixels the content is scrolled, kept within 0..contentWidth - width. */
    private int scrollOffset = 0;
    /** Width of each item once it has been measured, 0 before. */
    private int[] itemWidths = new int[0];
    /** Adapter position of the first attached child. */
    private int firstPosition = 0;
    /**
     * Views detached by the last layout, handed out last-in first-out as convert views.
     */
    private final ArrayList<View> spareViews = new ArrayList<>();

    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging = false;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Every width is forgotten because any item may have changed; the offset is kept and
            // gets clamped on the next layout.
            itemWidths = new int[adapter.getCount()];
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the adapter's items from the start.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // The old adapter's offset and spare views are dropped, and a null adapter leaves the list
        // empty.
        scrollOffset = 0;
        spareViews.clear();
        removeAllViewsInLayout();
        itemWidths = new int[adapter == null ? 0 : adapter.getCount()];
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        requestLayout();
    }

    /**
     * The list has no selection.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge, as far as the content allows.
     */
    @Override
    public void setSelection(int position) {
        // Not clamped here; onLayout clamps it, so a position past the end lands at the last
        // scrollable offset.
        scrollOffset = itemLeft(position);
        requestLayout();
    }

    /**
     * False keeps the content still: drags are ignored, taps still reach the item click listener.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Left edge of the item in content pixels. Items not measured yet count as wide as the
     * average of those measured.
     */
    private int itemLeft(int position) {
        int measuredSum = 0;
        int measuredCount = 0;
        for (int width : itemWidths) {
            if (width > 0) {
                measuredSum += width;
                measuredCount++;
            }
        }
        int average = measuredCount == 0 ? 0 : measuredSum / measuredCount;
        int left = 0;
        for (int i = 0; i < position && i < itemWidths.length; i++) {
            // Example: widths of 100, 0 and 200 give an average of 150, so item 3 starts at 100 +
            // 150 + 200 = 450; a position past the end stops at the total.
            left += itemWidths[i] > 0 ? itemWidths[i] : average;
        }
        return left;
    }

    private int clampOffset(int offset) {
        // itemLeft of the length is the estimated content width. When it is below the view width
        // the bound goes negative, and the next check turns the offset into 0.
        int maxOffset = itemLeft(itemWidths.length) - getWidth();
        if (offset > maxOffset) offset = maxOffset;
        if (offset < 0) offset = 0;
        return offset;
    }

    private View obtainChild(int position) {
        View convertView = spareViews.isEmpty() ? null : spareViews.remove(spareViews.size() - 1);
        View child = adapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // preventRequestLayout is true, so adding a child during onLayout does not schedule
        // another layout.
        addViewInLayout(child, -1, params, true);
        // Only a positive fixed width is exact; MATCH_PARENT, WRAP_CONTENT and 0 let the child
        // choose its own width.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Views are handed back only to an adapter with a single view type.
        boolean reuseViews = adapter.getViewTypeCount() == 1;
        // obtainChild passes no view type, so with several types a spare could reach the wrong
        // type; in that case the old children are dropped instead.
        for (int i = 0; reuseViews && i < getChildCount(); i++) {
            spareViews.add(getChildAt(i));
        }
        // All children are detached on every pass, and only what the walk below picks is attached
        // again.
        removeAllViewsInLayout();

        scrollOffset = clampOffset(scrollOffset);
        int width = getWidth();
        int itemX = 0;
        boolean firstAttached = false;
        // Walks the items from the start up to the right edge; items before the left edge are
        // only measured once, to know where the later ones stand.
        for (int position = 0; position < itemWidths.length && itemX < scrollOffset + width; position++) {
            // Example: with every width 100, an offset of 250 and a width of 300, items 0 and 1
            // are skipped, item 2 is attached at -50 and items 3 to 5 at 50, 150 and 250, and the
            // walk stops because item 6 starts at 600, past 250 + 300.
            if (itemWidths[position] == 0 || itemX + itemWidths[position] > scrollOffset) {
                View child = obtainChild(position);
                itemWidths[position] = child.getMeasuredWidth();
                // Checked again after measuring, since an unknown width counted as 0 in the test
                // above.
                if (itemX + itemWidths[position] > scrollOffset) {
                    if (!firstAttached) {
                        // Children are attached in position order, so child i holds position
                        // firstPosition + i, and the tap code relies on this.
                        firstPosition = position;
                        firstAttached = true;
                    }
                    int childLeft = itemX - scrollOffset;
                    child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
                } else {
                    // A child measured only for its width is detached at once and goes back to the
                    // spares.
                    removeViewInLayout(child);
                    if (reuseViews) spareViews.add(child);
                }
            }
            itemX += itemWidths[position];
        }
    }

    /**
     * Moves the content by dx pixels within its bounds and reports the distance really moved.
     */
    private void scrollContent(float dx) {
        // Each move is rounded on its own, so a fractional dx such as 0.4 moves nothing.
        int newOffset = clampOffset(scrollOffset + Math.round(dx));
        int moved = newOffset - scrollOffset;
        if (moved == 0) {
            return;
        }
        scrollOffset = newOffset;
        requestLayout();
        if (scrollListener != null) {
            // Reports the clamped distance; for example, at offset 10 a dx of -25 moves to 0 and
            // reports -10.
            scrollListener.onScrolled(moved);
        }
    }

    /**
     * Starts a drag once the finger has moved past the touch slop.
     */
    private boolean startsDrag(float x) {
        if (!dragging && scrollable && Math.abs(x - downX) > touchSlop) {
            dragging = true;
            lastX = x;
            // Stops parents such as a vertical scroller from taking over the gesture once this
            // view owns the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                // Down is never taken here, so the child under the finger receives it first.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag is taken from the child under the finger.
                return startsDrag(event.getX());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                dragging = false;
                // Returning true keeps this view receiving the moves and the up of the same
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(x)) {
                    // A finger moving left gives a positive dx and brings later items into view.
                    scrollContent(lastX - x);
                    lastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap: the item under the finger goes to the item click listener.
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (x >= child.getLeft() && x < child.getRight()) {
                            int position = firstPosition + i;
                            // performItemClick calls the listener set with setOnItemClickListener,
                            // if any, passing the adapter's id for the position.
                            performItemClick(child, position, adapter.getItemId(position));
                            break;
                        }
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without a click.
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
