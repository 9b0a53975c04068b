/*
 * Lets its child measure without limits, then scrolls the child by the distance one finger drags,
 * once that drag passes the touch slop. Taps and gestures with more fingers stay with the child.
 * Every scroll, whether from a drag or from scrollBy, passes through scrollTo, which keeps the
 * view inside the child's area.
 */
package rs.rdp2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child of any size and scrolls it both ways: by a one-finger drag, or by scrollTo.
 */
public class ScrollView2D extends FrameLayout {
    private int _slop;
    private float _lastX, _lastY;
    private boolean _dragging;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        _slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // the child takes the size it wants, whatever room there is
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastX = event.getX();
                _lastY = event.getY();
                _dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && (Math.abs(event.getX() - _lastX) > _slop || Math.abs(event.getY() - _lastY) > _slop))
                    _dragging = true;
                break;
        }
        // Once a one-finger move has gone past the slop, returning true takes the gesture from the
        // child, and its later events arrive at onTouchEvent instead.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            scrollBy((int) (_lastX - event.getX()), (int) (_lastY - event.getY()));
        _lastX = event.getX();
        _lastY = event.getY();
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        View child = getChildAt(0);
        if (child != null) {
            // For a 1920 px wide child in a 1080 px wide view, x stays within 0..840. A child
            // narrower than the view gives a negative upper bound, and x then stays at 0.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }
}
