/*
 * A ListView that feeds touches through a gesture detector and turns them into callbacks. Some
 * callbacks are for a row: tap, long press, left swipe and right swipe. Others fire when a
 * vertical fling reaches the top or bottom of the list. A scroll listener copies the first visible
 * index, the visible count and the total count into fields, and the fling handler reads those
 * fields to decide whether an edge is reached. At an edge it first adds a spinner row as a header
 * or footer and then calls the listener. Callers remove that spinner with a hide method or replace
 * it with an end marker. A loader is added only when no header or footer exists on that side, so a
 * spinner or end marker already there blocks further edge callbacks.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class exListView extends ListView
{
    /**
     * Any of these listeners may be null. The gesture handler checks each one before calling it,
     * and the top and bottom callbacks are also gated by the header and footer counts.
     */
    private BottomReachedListener bottomReachedListener; // 已至底部
    private TopReachedListener topReachedListener; //已至顶部
    private SwipeRightListener swipeRightListener; // 右滑
    private SwipeLeftListener swipeLeftListener; // 左滑
    private LongPressListener longPressListener; // 长按
    private SingleTapListener singleTapListener; // 单点

    private LayoutInflater layoutInflater;
    /**
     * Set when a loader is shown and cleared to null when it is hidden, so a later show can add a
     * fresh one.
     */
    private exLoader headerLoader; // loaded at top
    private exLoader footerLoader; // loaded at bottom
    private boolean headerLoaderEnabled = false;
    private boolean footerLoaderEnabled = false;
    private exListView self = this;

    public exListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutInflater = LayoutInflater.from(getContext());
        // Touches reach the gesture handler first. When it returns true, as after a reported
        // swipe, the list itself does not receive that event.
        setOnTouchListener(new GestureHandler(getContext()));
        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // These copies are what onFling reads. For example, first 10, visible 5 and total
                // 15 means the last row is on screen.
                exListView.this.firstVisibleItem = firstVisibleItem;
                exListView.this.visibleItemCount = visibleItemCount;
                exListView.this.totalItemCount = totalItemCount;
            }
        });
    }

    /**
     * All three start at zero. Before the first onScroll, a downward fling therefore counts as
     * being at the top.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    //当用户到达底部时调用
    public void setBottomReachedListener(BottomReachedListener listener) { bottomReachedListener = listener; }

    //当用户向右滑动并满足滑动条件时调用
    public void setSwipeRightListener(SwipeRightListener listener) {
        swipeRightListener = listener;
    }

    //当用户进行长按操作时调用
    public void setLongPressListener(LongPressListener listener) {
        this.longPressListener = listener;
    }

    //当用户向左滑动并满足滑动条件时调用
    public void setSwipeLeftListener (SwipeLeftListener listener) {
        this.swipeLeftListener = listener;
    }

    //当用户滑至头部时调用
    public void setTopReachedListener(TopReachedListener listener) { topReachedListener = listener; }

    //单次点击时调用
    public void setSingleTapListener(SingleTapListener listener) {
        this.singleTapListener = listener;
    }

    public void showHeaderLoader() {

        // The loader is added only when no header view exists, so an existing loader or end marker
        // prevents a second one. Selection 0 moves the list to the top, where the header sits.
        if (self.getHeaderViewsCount() == 0) {
            headerLoader = (exLoader) layoutInflater.inflate(com.prinerio.R.layout.ex_loader, self, false);
            self.addHeaderView(headerLoader);
            self.setSelection(0);
        }
    }

    public void showFooterLoader() {

        // Guarded by the footer count in the same way as the header. The selection then moves to
        // the adapter's item count, the end of the list, so an adapter must already be set.
        if (self.getFooterViewsCount() == 0) {
            footerLoader = (exLoader) layoutInflater.inflate(com.prinerio.R.layout.ex_loader, self, false);
            self.addFooterView(footerLoader);
            ListAdapter adapter = getAdapter();
            self.setSelection(adapter.getCount());
        }
    }

    public void hideHeaderLoader() {

        // Returns at once when nothing was shown. After removal the field is cleared, so
        // showHeaderLoader can add a new loader later.
        if (headerLoader == null)
            return;

        if (self.getHeaderViewsCount() > 0) {
            self.removeHeaderView(headerLoader);
            headerLoader = null;
        }
    }

    public void hideFooterLoader() {

        // Same early return and clearing as for the header loader, applied to the footer.
        if (footerLoader == null)
            return;

        if (self.getFooterViewsCount() > 0) {
            self.removeFooterView(footerLoader);
            footerLoader = null;
        }
    }

    /**
     * Removes the loader if any header is present and adds the end layout instead. The header
     * count then stays above zero, so later downward flings no longer fire the top callback.
     */
    public void showHeaderEnd() {
        View endView = layoutInflater.inflate(com.prinerio.R.layout.end, self, false);
        if (self.getHeaderViewsCount() > 0)
            self.removeHeaderView(headerLoader);
        self.addHeaderView(endView);
    }


    public void showFooterEnd() {
        // The subclasses call this when a page comes back short. The footer count then stays above
        // zero, so later upward flings no longer fire the bottom callback.
        View endView = layoutInflater.inflate(com.prinerio.R.layout.end, self, false);
        if (self.getFooterViewsCount() > 0)
            self.removeFooterView(footerLoader);
        self.addFooterView(endView);
    }

    /*
        事件接口定义
    */

    /**
     * 当向右滑动事件发生时，调用
     */
    public interface SwipeRightListener { void onSwipeRight( View view ); }

    /**
     * 当向左滑动事件发生时，调用
     */
    public interface SwipeLeftListener { void onSwipeLeft( View view ); }

    /**
     * 当长按事件发生时，调用
     */
    public interface LongPressListener { void onLongPress(View view); }

    /**
     * 当单次点击事件发生时，调用
     */
    public interface SingleTapListener { void onSingleTap(View view); }

    /**
     * 当用户滑动至底部时调用
     */
    public interface BottomReachedListener { void onBottomReached(); }

    /**
     * 当用户滑动至顶部时调用
     */
    public interface TopReachedListener { void onTopReached(); }

    /**
     * 手势事件响应
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {
        Context context;
        //当手指的滑动距离是100（像素）或者以上的时候才认为是滑动……
        int minSwipeDistance = 100;
        GestureDetector gestureDetector;

        public GestureHandler(Context context) {

            this(context, null);

        }

        /**
         * A detector passed in by the caller is kept. With null, a new detector is built with this
         * handler as its listener, so every gesture callback lands in this class.
         */
        public GestureHandler(Context context, GestureDetector gestureDetector) {

            if( gestureDetector == null )
                gestureDetector = new GestureDetector(context, this);

            this.context = context;
            this.gestureDetector = gestureDetector;

        }

        /*
        在用户长久的按下屏幕的时候，函数onLongPress会被执行到
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);

            if (exListView.this.longPressListener != null) {
                // Picks the row under the touch. With one child it is that child. Otherwise the
                // scan goes down the children for the first one whose top lies below the touch Y
                // and reports the child before it, falling back to the last child. Example: tops
                // 0, 100 and 200 with Y 150; child 2 has top 200 > 150, so child 1 is reported.
                int cc = exListView.this.self.getChildCount();

                if (cc == 1) {
                    View cv = exListView.this.self.getChildAt(0);
                    exListView.this.longPressListener.onLongPress(cv);
                } else if (cc > 1) {
                    for (int i=0; i<exListView.this.self.getChildCount(); i++) {
                        View cv = exListView.this.self.getChildAt(i);
                        if (e.getY() < cv.getTop()) {
                            cv = exListView.this.self.getChildAt(i - 1);
                            exListView.this.longPressListener.onLongPress(cv);
                            return;
                        }
                    }

                    View cv = exListView.this.self.getChildAt(cc - 1);
                    exListView.this.longPressListener.onLongPress(cv);
                }
            }
        }

        /*
        用户迅速点击屏幕并松开时执行；用户一直按住屏幕时，onSingleTapUp不执行。
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Stays false, so the list still gets the finger-up and clears its pressed row.
            boolean re = false;
            super.onSingleTapUp(e);

            if (exListView.this.singleTapListener != null) {
                // Uses the same row lookup as onLongPress, but calls the single-tap listener.
                int cc = exListView.this.self.getChildCount();

                if (cc == 1) {
                    View cv = exListView.this.self.getChildAt(0);
                    exListView.this.singleTapListener.onSingleTap(cv);
                } else if (cc > 1) {
                    for (int i=0; i<exListView.this.self.getChildCount(); i++) {
                        View cv = exListView.this.self.getChildAt(i);
                        if (e.getY() < cv.getTop()) {
                            cv = exListView.this.self.getChildAt(i - 1);
                            exListView.this.singleTapListener.onSingleTap(cv);
                            return re;
                        }
                    }
                    View cv = exListView.this.self.getChildAt(cc - 1);
                    exListView.this.singleTapListener.onSingleTap(cv);
                }
            }

            return re;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return super.onSingleTapConfirmed(e);

        }

        /*
        第一个 MotionEvent 是 ACTION_DOWN 事件，告诉我们滑动从哪里开始。
        第二个 MotionEvent 是 ACTION_UP 事件，告诉我们滑动在哪里结束。
        后面两个是 X 轴、Y 轴上的滑动速度，像素/秒。
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Without both events no distance can be measured, so the fling is passed on
            // unhandled.
            if (e1 == null || e2 == null) return false;

            // A direction counts only when one axis is more than c times the other and over 100
            // px. Example: xs 30 and ys 150 gives 5 > 2 and 150 > 100, a vertical fling. A
            // diagonal of 100 by 80 passes neither test and falls through.
            float xs = Math.abs(e1.getX() - e2.getX());
            float ys = Math.abs(e1.getY() - e2.getY());
            float c = 2;

            if (ys/xs > c && ys > minSwipeDistance) { // slide up or down

                if (e1.getY() > e2.getY()) { //向上滑动

                    // The last row is visible when first plus visible equals total. The footer
                    // check stops repeat calls while a loader or end marker is shown, and the
                    // loader is in place before the listener starts its load.
                    if (exListView.this.firstVisibleItem + exListView.this.visibleItemCount == exListView.this.totalItemCount) {
                        if (exListView.this.bottomReachedListener != null && exListView.this.self.getFooterViewsCount() == 0) {
                            exListView.this.showFooterLoader();
                            exListView.this.bottomReachedListener.onBottomReached();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                } else { //向下滑动

                    // Downward fling with row 0 visible, gated by the header count in the same way
                    // as the bottom case.
                    if (exListView.this.firstVisibleItem == 0) {
                        if (exListView.this.topReachedListener != null && exListView.this.self.getHeaderViewsCount() == 0) {
                            exListView.this.showHeaderLoader();
                            exListView.this.topReachedListener.onTopReached();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                }

            } else if (xs/ys > c && xs > minSwipeDistance) { // slide left or right

                // For a horizontal fling, a start or end point below the last child's bottom edge
                // means the fling was in empty space under the rows, and it is ignored.
                int cc = exListView.this.self.getChildCount();
                View cv;

                if (cc > 0) {
                    cv = exListView.this.self.getChildAt(cc - 1);
                    int top = cv.getTop();
                    int height = cv.getHeight();
                    int bottom = top + height;

                    if (e1.getY() > bottom || e2.getY() > bottom)
                        return super.onFling(e1, e2, velocityX, velocityY);

                    if (
                            exListView.this.swipeRightListener != null
                                    || exListView.this.swipeLeftListener != null
                    ) {
                        int j1 = 0;
                        int j2 = 0;
                        // Walks upward from the last visible child. j1 and j2 keep the latest
                        // index whose top lies above the start and end points. They first match at
                        // the child holding the higher of the two points. Example: tops 0, 100,
                        // 200 and 300, start Y 350 and end Y 250 match at j 3, which is child 2.
                        // At j 0 the lookup is getChildAt(-1), which returns null and ends the
                        // search.
                        int j = exListView.this.visibleItemCount;

                        // 从最后一个可见子项往上找，直到起点和终点落在同一子项内
                        for (; j >= 0; j--) {
                            cv = exListView.this.self.getChildAt(j - 1);
                            if (cv == null)
                                return super.onFling(e1, e2, velocityX, velocityY);

                            if (e1.getY() > cv.getTop()) j1 = j;

                            if (e2.getY() > cv.getTop()) j2 = j;

                            if (j1 > 0 && j2 > 0 && j1 == j2) {
                                cv = exListView.this.self.getChildAt(j - 1);

                                // The direction comes from the X order of the two points. The
                                // event is marked consumed only when a listener actually ran.
                                if (e1.getX() < e2.getX() && exListView.this.swipeRightListener != null) {
                                    exListView.this.swipeRightListener.onSwipeRight(cv);
                                    return true;
                                }
                                else if (e2.getX() < e1.getX() && exListView.this.swipeLeftListener != null) {
                                    exListView.this.swipeLeftListener.onSwipeLeft(cv);
                                    return true;
                                }
                                return super.onFling(e1, e2, velocityX, velocityY);
                            }
                        }

                    }

                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Every touch event feeds the detector, and its return value decides whether the list
            // still handles the event.
            return gestureDetector.onTouchEvent(motionEvent);
        }



    }
}
