/*
 * Shows adapter items a page at a time, in a grid of four columns and a caller-set number of rows.
 * A position belongs to page position / itemsPerPage and sits in cell position % itemsPerPage.
 * fillPage rebuilds the children for the current page whenever the adapter, its data or the page
 * changes. onMeasure and onLayout then place child i at column i % 4, row i / 4. Flings,
 * setSelection and the data observer all move through screen, which setScreen and updateAppGrp
 * clamp to the page range. setNumRows does not refill, so a change of rows shows at the next
 * updateAppGrp.
 */
package com.calviria.sociomall.ui.widget.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Grid shown one page at a time: rows × columns cells, the rows set by the caller. A horizontal
 * fling moves to the next or previous page, a tap on a cell clicks its item. Only the current
 * page's views are children.
 */
public class AppsSlidingGridView extends AdapterView<ListAdapter> {

    /**
     * Notified when the user moves to another page.
     */
    public interface OnScrollChangedListener {
        /**
         * whichScreen is the 0-based page now shown. It is reported only when the page really
         * changed and the adapter has items.
         */
        void onScrollChanged(int whichScreen);
    }

    /**
     * Fixed column count, so a page holds numRows * 4 items; 2 rows give 8 per page.
     */
    private static final int NUM_COLUMNS = 4;

    private ListAdapter adapter;
    private OnScrollChangedListener scrollChangedListener;
    /**
     * Must be at least 1, because getPageCount, setSelection and onMeasure divide by it or by the
     * page size built from it.
     */
    private int numRows = 1;
    /**
     * 0-based current page, kept within 0 to getPageCount() - 1 by every path that changes it.
     */
    private int screen;
    private final GestureDetector gestureDetector;

    /**
     * Both a data change and an invalidation go through updateAppGrp, so the page is clamped first
     * and then refilled.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateAppGrp();
        }

        @Override
        public void onInvalidated() {
            updateAppGrp();
        }
    };

    public AppsSlidingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true, so the view keeps
                // getting the rest of the gesture; otherwise no tap or fling would be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    child.getHitRect(hit);
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        // Child index i is the cell offset within the page. For example, on page 2
                        // with 8 items per page, child 3 is position 2 * 8 + 3 = 19.
                        final int position = screen * getItemsPerPage() + i;
                        return performItemClick(child, position, adapter.getItemId(position));
                    }
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are mostly vertical are left unconsumed, so the touch falls through
                // to the default handling.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative velocityX (finger moving left) goes to the next page. setScreen
                // clamps at both ends, so flinging past the last page does nothing.
                setScreen(velocityX < 0 ? screen + 1 : screen - 1);
                return true;
            }
        });
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the new adapter's first page.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer is moved off the old adapter so its changes no longer refill this grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Views of another adapter are not passed on for reuse.
        removeAllViewsInLayout();
        // A new adapter always starts on its first page, before fillPage reads screen.
        screen = 0;
        fillPage();
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public int getItemsPerPage() {
        return numRows * NUM_COLUMNS;
    }

    /**
     * Number of pages, at least 1.
     */
    public int getPageCount() {
        final int count = adapter == null ? 0 : adapter.getCount();
        // Ceiling division: 9 items at 8 per page give (9 + 7) / 8 = 2 pages. With no adapter or 0
        // items the result is still 1, so screen 0 stays valid.
        return Math.max(1, (count + getItemsPerPage() - 1) / getItemsPerPage());
    }

    /**
     * 0-based index of the page shown.
     */
    public int getScreenNumber() {
        return screen;
    }

    /**
     * Rebuilds the current page from the adapter, after a change of data or rows.
     */
    public void updateAppGrp() {
        // Pulls the page back when the data shrank. For example, page 3 with data that now fills
        // only 2 pages becomes page 1.
        screen = Math.min(screen, getPageCount() - 1);
        fillPage();
    }

    /**
     * Shows the current page. Pages change without animation, so animate has no effect.
     */
    public void open(boolean animate) {
        // Only relays out and redraws; the children were already built by fillPage.
        requestLayout();
        invalidate();
    }

    /**
     * Shows the page holding position.
     */
    @Override
    public void setSelection(int position) {
        // Position 17 at 8 per page gives page 2. setScreen clamps out-of-range positions to the
        // first or last page.
        setScreen(position / getItemsPerPage());
    }

    /**
     * The grid keeps no selection.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; only events it does not consume reach AdapterView's
        // own handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void setScreen(int newScreen) {
        // Clamped before the equality test, so a fling past either end returns here without
        // refilling or notifying.
        newScreen = Math.max(0, Math.min(newScreen, getPageCount() - 1));
        if (newScreen == screen) {
            return;
        }
        screen = newScreen;
        fillPage();
        // The listener hears only real page changes, and never while the adapter is empty.
        if (scrollChangedListener != null && adapter != null && !adapter.isEmpty()) {
            scrollChangedListener.onScrollChanged(screen);
        }
    }

    /**
     * Replaces the children with the views of the current page, reusing the old ones.
     */
    private void fillPage() {
        // The old children are captured before removal so each can be offered back to the adapter
        // as convertView for the same cell index.
        final View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        if (adapter != null) {
            final int first = screen * getItemsPerPage();
            // The last page may be partial. With 19 items at 8 per page, page 2 covers positions
            // 16 to 18 only.
            final int last = Math.min(first + getItemsPerPage(), adapter.getCount());
            for (int position = first; position < last; position++) {
                final int index = position - first;
                // An old view is offered only if a child existed at that cell index; otherwise the
                // adapter gets null and must inflate.
                final View child = adapter.getView(position, index < old.length ? old[index] : null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // addViewInLayout with preventRequestLayout true avoids one layout request per
                // child; the single requestLayout below covers them all.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Cells share the width equally. With an exact height they share it too; otherwise a cell is
     * as tall as the tallest child.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec size whatever its mode, so the grid always fills the
        // offered width.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, 480 px with no padding gives 120 px cells. Any remainder of the division is
        // left unused at the right.
        final int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / NUM_COLUMNS);
        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int padding = getPaddingTop() + getPaddingBottom();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellHeight = 0;
        // Without an exact height, each child is first measured with unlimited height to find the
        // tallest one.
        if (heightMode != MeasureSpec.EXACTLY) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.measure(cellWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
            final int wanted = cellHeight * numRows + padding;
            // UNSPECIFIED always takes the wanted height. AT_MOST takes it only if it fits, else
            // keeps the maximum and shrinks the cells below.
            if (heightMode == MeasureSpec.UNSPECIFIED || wanted <= height) {
                height = wanted;
            }
        }
        // An exact or too-small height is split equally: 400 px exact, no padding and 2 rows give
        // 200 px cells.
        if (heightMode == MeasureSpec.EXACTLY || cellHeight * numRows + padding > height) {
            cellHeight = Math.max(0, (height - padding) / numRows);
        }
        // Every child is re-measured to the same exact cell size, which onLayout relies on when it
        // multiplies by the measured size.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidthSpec, MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Child 5 with 120 x 200 cells lands in column 1, row 1, at x = 120, y = 200 plus
            // padding.
            final int x = getPaddingLeft() + (i % NUM_COLUMNS) * child.getMeasuredWidth();
            final int y = getPaddingTop() + (i / NUM_COLUMNS) * child.getMeasuredHeight();
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
