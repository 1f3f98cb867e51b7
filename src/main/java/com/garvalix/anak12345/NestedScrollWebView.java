/*
 * A WebView that acts as a nested-scrolling child. On each vertical drag it offers the movement to
 * a nested-scrolling parent before and after its own scroll, and it shifts event coordinates by
 * however far the parent moved this view in the window. All the NestedScrollingChild methods
 * delegate to one NestedScrollingChildHelper, which every constructor creates. nestedScrollOffset
 * carries those window shifts across one gesture and is reset on ACTION_DOWN.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Sum of the window shifts the parent reported during the current gesture. It is added to
     * every incoming event's Y, so coordinates stay in the frame where the gesture began.
     */
    private int nestedScrollOffset;
    /**
     * Raw Y of the previous event, corrected for window shifts, used to compute each drag delta.
     */
    private int lastTouchY;

    /**
     * Out-arrays reused for every dispatch to avoid allocating per event; index 1 holds the
     * vertical value.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];

    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        // The helper must exist before the next call, because setNestedScrollingEnabled is
        // overridden to delegate to it.
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedScrollOffset = 0;
        }

        // Read before offsetLocation, so drag deltas come from raw view coordinates rather than
        // shifted ones.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedScrollOffset);

        // Copied after the offset, so the copy passed on while dragging carries it too.
        MotionEvent offsetEvent = MotionEvent.obtain(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastTouchY 300 and y 280 give
                // 20.
                int deltaY = lastTouchY - y;

                // The parent may take part of the delta first. If it consumes 15 of 20, only 5 is
                // left for this view, and offsetInWindow[1] says how far the view moved on screen.
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    offsetEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedScrollOffset += offsetInWindow[1];
                }

                final int oldY = getScrollY();
                // Subtracting the window shift keeps the view's own movement from being counted as
                // finger travel on the next event.
                lastTouchY = y - offsetInWindow[1];
                // This only computes what the WebView would take; the actual scroll happens inside
                // super.onTouchEvent. Clamping at 0 means that with oldY 3 and deltaY -10,
                // dyConsumed is -3 and the remaining -7 is offered to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastTouchY -= offsetInWindow[1];
                    offsetEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedScrollOffset += offsetInWindow[1];
                }

                // offsetEvent carries the parent's window shifts, so the WebView does not read that
                // movement as part of the drag.
                handled = super.onTouchEvent(offsetEvent);

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down or up also ends the nested-scroll session.
                stopNestedScroll();
                handled = super.onTouchEvent(event);
                break;
        }

        // The copy from obtain() must be recycled on every path. Actions not matched above skip
        // super.onTouchEvent and return false.
        offsetEvent.recycle();

        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is the touch input type, so start, stop and the parent check all act on the same
        // touch session.
        return nestedScrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(0);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
