package com.garrovik.mobileapp.gui.customviews.wheelwidget;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.garrovik.mobileapp.gui.customviews.wheelwidget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: shows the adapter's items around the current one, the current one in
 * the middle between two lines. The user drags it; on release it snaps to the nearest item and
 * the changing listeners are told the old and new indexes.
 */
public class WheelView extends View {

    /**
     * The measured height is this many rows, and wrap_content width is measured over the same
     * rows.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 36;
    /**
     * ARGB: the band is a faint translucent black over the middle row.
     */
    private static final int CENTER_BAND_COLOR = 0x22000000;
    private static final int CENTER_LINE_COLOR = 0xFF888888;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;

    /** Height of one row, measured from an item view; 0 until known. */
    private int itemHeight;
    /** Drag distance in pixels not yet turned into an index change; positive when dragged down. */
    private int scrollingOffset;
    private float lastTouchY;
    private boolean isDragging;
    private int touchSlop;

    /** Parent handed to the adapter for its views' layout params; never attached. */
    private LinearLayout itemsParent;
    /**
     * Views handed out since the last recycle. Item and empty views are pooled separately, so an
     * empty view is never reused as an item view.
     */
    private final List<View> shownItems = new ArrayList<>();
    private final List<View> shownEmptyItems = new ArrayList<>();
    private final List<View> recycledItems = new ArrayList<>();
    private final List<View> recycledEmptyItems = new ArrayList<>();

    private Paint centerBandPaint;
    private Paint centerLinePaint;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    /**
     * Any data change drops the shown views and the cached row height, then remeasures.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItems();
        }

        @Override
        public void onInvalidated() {
            invalidateItems();
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);

        centerBandPaint = new Paint();
        centerBandPaint.setColor(CENTER_BAND_COLOR);
        centerLinePaint = new Paint();
        centerLinePaint.setColor(CENTER_LINE_COLOR);
        // One dp, but never thinner than one pixel.
        centerLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    // public methods

    /**
     * Sets the items; keeps the current index as it is (even past the new end) and tells no
     * listener.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            // The old adapter must stop redrawing this wheel.
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (this.viewAdapter != null) {
            this.viewAdapter.registerDataSetObserver(dataObserver);
        }
        // Pooled views came from the old adapter and must not be handed to the new one.
        recycledItems.clear();
        recycledEmptyItems.clear();
        invalidateItems();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItemIndex() {
        return currentItem;
    }

    /**
     * The adapter's item at the current index, or null without an adapter.
     */
    public Object getCurrentItem() {
        return viewAdapter != null ? viewAdapter.getItem(currentItem) : null;
    }

    /**
     * Moves to index and tells the changing listeners when it differs from the current one. An
     * index outside the items wraps on a cyclic wheel and is ignored otherwise, as is any index
     * while there are no items.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            // With 10 items, -1 becomes 9 and 12 becomes 2.
            index = wrap(index, count);
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Any drag offset is dropped, so the new item sits centred.
            scrollingOffset = 0;
            invalidate();
            notifyChangingListeners(old, currentItem);
        }
    }

    /**
     * Moves to index without telling the listeners; wraps on a cyclic wheel, otherwise stores the
     * index as given.
     */
    public void setCurrentItemUnattended(int index) {
        // A non-cyclic wheel can store an index outside the items. getCurrentItem then passes it
        // to the adapter unchanged.
        if (isCyclic && viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            index = wrap(index, viewAdapter.getItemsCount());
        }
        currentItem = index;
        scrollingOffset = 0;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void clearChangingListeners() {
        changingListeners.clear();
    }

    /**
     * A name for logs: the id's resource entry name, e.g. "days_wheel", or the class and id.
     */
    public String getName() {
        int id = getId();
        if (id != NO_ID) {
            try {
                return getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException e) {
                // an id made in code has no resource name
            }
        }
        return getClass().getSimpleName() + "#" + id;
    }

    // View overrides

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        // An exact width skips measuring the item views.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // wrap_content: as wide as the widest item around the current one
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int count = getItemsCount();
            // With currentItem 3 this measures rows 1 to 5. Rows without an item use the empty
            // view.
            for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
                View view = obtainView(i, count);
                if (view != null) {
                    view.measure(unspecified, unspecified);
                    desiredWidth = Math.max(desiredWidth, view.getMeasuredWidth());
                }
            }
            // Views measured here only for width go back to the pool for drawing.
            recycleShownViews();
        }
        desiredWidth = Math.max(desiredWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        int width = resolveSize(desiredWidth, widthMeasureSpec);

        // 36dp rows give a content height of 180dp.
        int desiredHeight = Math.max(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight());
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int rowHeight = getItemHeight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // A 500px content height with 100px rows puts the middle row's top at 200.
        int centerTop = getPaddingTop() + (contentHeight - rowHeight) / 2;

        int count = getItemsCount();
        if (count > 0) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            drawItems(canvas, rowHeight, centerTop, count);
            canvas.restore();
        }

        canvas.drawRect(getPaddingLeft(), centerTop, getWidth() - getPaddingRight(), centerTop + rowHeight,
                centerBandPaint);
        canvas.drawLine(getPaddingLeft(), centerTop, getWidth() - getPaddingRight(), centerTop, centerLinePaint);
        canvas.drawLine(getPaddingLeft(), centerTop + rowHeight, getWidth() - getPaddingRight(),
                centerTop + rowHeight, centerLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining ACTION_DOWN means no further events arrive for that gesture.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                isDragging = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    // a pager or scroll view around must not take the vertical drag
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(event.getY());
                if (isDragging) {
                    snapToItem();
                } else {
                    // A tap without a drag counts as a click, for click listeners and
                    // accessibility.
                    performClick();
                }
                isDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    snapToItem();
                }
                isDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    // private methods

    private void drawItems(Canvas canvas, int rowHeight, int centerTop, int count) {
        // Last frame's views return to the pool before this frame takes any.
        recycleShownViews();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        // the item now nearest the middle, and enough rows either side to fill the view
        int center = currentItem - scrollingOffset / rowHeight;
        // A 500px view with 100px rows gives 3, so 7 rows are drawn, leaving room for partly shown
        // rows at both edges.
        int half = getHeight() / rowHeight / 2 + 1;
        for (int i = center - half; i <= center + half; i++) {
            View view = obtainView(i, count);
            if (view == null) {
                continue;
            }
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            // Each row sits its index distance from the middle row, shifted by the drag offset.
            canvas.translate(getPaddingLeft(), centerTop + (i - currentItem) * rowHeight + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The view for row index: an item view, or the adapter's empty item for a row with no item
     * behind it (before the first or past the last item of a non-cyclic wheel).
     */
    private View obtainView(int index, int count) {
        if (viewAdapter == null) {
            return null;
        }
        if (isCyclic && count > 0) {
            index = wrap(index, count);
        }
        View view;
        // On a non-cyclic wheel, and on an empty one, any row outside 0..count-1 gets the empty
        // view.
        if (index >= 0 && index < count) {
            view = viewAdapter.getItemView(index, takeLast(recycledItems), itemsParent);
            if (view != null) {
                shownItems.add(view);
            }
        } else {
            view = viewAdapter.getEmptyItem(takeLast(recycledEmptyItems), itemsParent);
            if (view != null) {
                shownEmptyItems.add(view);
            }
        }
        return withLayoutParams(view);
    }

    /**
     * Gives a view made without a parent some layout params: a laid-out TextView needs them when
     * its text is set again on reuse.
     */
    private static View withLayoutParams(View view) {
        if (view != null && view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    private void recycleShownViews() {
        recycledItems.addAll(shownItems);
        shownItems.clear();
        recycledEmptyItems.addAll(shownEmptyItems);
        shownEmptyItems.clear();
    }

    private static View takeLast(List<View> views) {
        // Null tells the adapter to create a fresh view.
        return views.isEmpty() ? null : views.remove(views.size() - 1);
    }

    private int getItemHeight() {
        if (itemHeight > 0) {
            return itemHeight;
        }
        if (getItemsCount() > 0) {
            // rows are one line high, so the first item's natural height serves for all
            View view = withLayoutParams(viewAdapter.getItemView(0, takeLast(recycledItems), itemsParent));
            if (view != null) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                view.measure(unspecified, unspecified);
                itemHeight = view.getMeasuredHeight();
                // Returned to the pool, so measuring costs no extra view.
                recycledItems.add(view);
            }
        }
        if (itemHeight > 0) {
            return itemHeight;
        }
        // Never below 1, because drawing and dragging divide by the row height.
        return Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_ITEM_HEIGHT_DP, getResources().getDisplayMetrics()));
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    /**
     * Follows the finger; a non-cyclic wheel stops at its first and last items.
     */
    private void dragTo(float y) {
        float delta = y - lastTouchY;
        if (!isDragging) {
            // Moves within the touch slop stay a tap. lastTouchY is kept, so movement adds up from
            // the down point.
            if (Math.abs(delta) <= touchSlop) {
                return;
            }
            isDragging = true;
        }
        // Only whole pixels move, and the fraction left in lastTouchY carries over to the next
        // move.
        int step = (int) delta;
        lastTouchY += step;
        scrollingOffset += step;
        if (!isCyclic) {
            int rowHeight = getItemHeight();
            int count = getItemsCount();
            // With currentItem 2, 5 items and 100px rows, the offset stays within -200..200, so
            // item 0 or item 4 can reach the middle.
            int maxOffset = currentItem * rowHeight;
            int minOffset = (currentItem - (count - 1)) * rowHeight;
            scrollingOffset = Math.max(minOffset, Math.min(maxOffset, scrollingOffset));
        }
        invalidate();
    }

    /**
     * Ends a drag on the item nearest the middle and tells the listeners if it changed.
     */
    private void snapToItem() {
        int count = getItemsCount();
        // Dragging down moves to lower indexes: an offset of 160 with 100px rows gives 2 steps,
        // and -140 gives -1.
        int steps = Math.round((float) scrollingOffset / getItemHeight());
        // Cleared here because setCurrentItem resets it only when the index changes.
        scrollingOffset = 0;
        invalidate();
        if (count == 0) {
            return;
        }
        int index = currentItem - steps;
        if (isCyclic) {
            index = wrap(index, count);
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        setCurrentItem(index);
    }

    private void invalidateItems() {
        // Shown views are dropped, not pooled. An itemHeight of 0 makes the next use measure item
        // 0 again.
        shownItems.clear();
        shownEmptyItems.clear();
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        // Iterates over a copy, so a listener may add or clear listeners during the call.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private static int wrap(int index, int count) {
        // Java's % keeps the sign of the dividend: -1 % 10 is -1, which is then moved up to 9.
        index %= count;
        return index < 0 ? index + count : index;
    }
}
