/*
 * Draws a translucent three-by-three grid whose top left corner is the pointer tip, and turns
 * touches on it into pointer commands. A touch that starts inside the grid and moves past the slop
 * drags the grid and reports each new tip position. A touch that ends without moving counts as a
 * tap on the area where it began. Touches that start outside the grid are declined, so they reach
 * the views below.
 */
package rs.rdp2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

/**
 * The touch pointer: a square of 3 x 3 areas laid over the session, its tip at the top left
 * corner. Dragging it moves it and reports the tip; a tap on an area does what the area names:
 *
 * <pre>
 * left click   right click   close
 * scroll up    keyboard      extra keys
 * scroll down  reset scroll
 * </pre>
 */
public class TouchPointerView extends View {

    public interface TouchPointerListener {
        void onTouchPointerClose();

        void onTouchPointerLeftClick(int x, int y, boolean down);

        void onTouchPointerRightClick(int x, int y, boolean down);

        void onTouchPointerMove(int x, int y);

        void onTouchPointerScroll(boolean down);

        void onTouchPointerToggleKeyboard();

        void onTouchPointerToggleExtKeyboard();

        void onTouchPointerResetScrollZoom();
    }

    private static final int AREAS = 3;

    private TouchPointerListener _listener;
    /**
     * The side of one area in pixels: 32 dp, which is 64 px at a density of 2.
     */
    private float _area;
    private int _slop;
    /**
     * A negative _x marks a pointer that has not been placed yet; the first size change centres
     * the tip.
     */
    private float _x = -1, _y;
    private float _downX, _downY, _lastX, _lastY;
    private boolean _moved;
    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchPointerView(Context context) {
        super(context);
        _area = 32 * context.getResources().getDisplayMetrics().density;
        _slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchPointerListener(TouchPointerListener listener) {
        _listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first sizing places the pointer; later size changes keep the position it was
        // dragged to.
        if (_x < 0) {
            _x = w / 2f;
            _y = h / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = _area * AREAS;
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0x80404040);
        // The body is drawn first, then the white tip triangle, half an area along each side, and
        // then the grid lines over both.
        canvas.drawRect(_x, _y, _x + size, _y + size, _paint);
        _paint.setColor(0xFFFFFFFF);
        Path tip = new Path();
        tip.moveTo(_x, _y);
        tip.lineTo(_x + _area / 2, _y);
        tip.lineTo(_x, _y + _area / 2);
        tip.close();
        canvas.drawPath(tip, _paint);
        _paint.setStyle(Paint.Style.STROKE);
        // AREAS + 1 lines in each direction bound the three columns and the three rows.
        for (int i = 0; i <= AREAS; i++) {
            canvas.drawLine(_x + i * _area, _y, _x + i * _area, _y + size, _paint);
            canvas.drawLine(_x, _y + i * _area, _x + size, _y + i * _area, _paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touches beside the pointer go to the session below it
                if (areaAt(event.getX(), event.getY()) < 0)
                    return false;
                _downX = _lastX = event.getX();
                _downY = _lastY = event.getY();
                _moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing moves until the finger leaves the slop square around the down point;
                // after that, every move counts, even a small one.
                if (!_moved && Math.abs(event.getX() - _downX) <= _slop && Math.abs(event.getY() - _downY) <= _slop)
                    break;
                _moved = true;
                // The tip is kept inside the view, but the part of the grid to its right and below
                // it may run past the edge.
                _x = Math.max(0, Math.min(getWidth(), _x + event.getX() - _lastX));
                _y = Math.max(0, Math.min(getHeight(), _y + event.getY() - _lastY));
                _lastX = event.getX();
                _lastY = event.getY();
                invalidate();
                _listener.onTouchPointerMove((int) _x, (int) _y);
                break;
            case MotionEvent.ACTION_UP:
                if (!_moved)
                    tap(areaAt(_downX, _downY));
                break;
        }
        return true;
    }

    /**
     * Index of the area at x, y, row by row, or -1 beside the pointer.
     */
    private int areaAt(float x, float y) {
        // Math.floor is used instead of a plain cast, so a point just left of or above the tip
        // gives -1 and counts as outside, rather than rounding to 0.
        int column = (int) Math.floor((x - _x) / _area);
        int row = (int) Math.floor((y - _y) / _area);
        if (column < 0 || row < 0 || column >= AREAS || row >= AREAS)
            return -1;
        return row * AREAS + column;
    }

    private void tap(int area) {
        // The cases follow areaAt's row-by-row index. Area 8, at the bottom right, has no case and
        // does nothing.
        switch (area) {
            case 0:
                _listener.onTouchPointerLeftClick((int) _x, (int) _y, true);
                _listener.onTouchPointerLeftClick((int) _x, (int) _y, false);
                break;
            case 1:
                _listener.onTouchPointerRightClick((int) _x, (int) _y, true);
                _listener.onTouchPointerRightClick((int) _x, (int) _y, false);
                break;
            case 2:
                _listener.onTouchPointerClose();
                break;
            case 3:
                _listener.onTouchPointerScroll(false);
                break;
            case 4:
                _listener.onTouchPointerToggleKeyboard();
                break;
            case 5:
                _listener.onTouchPointerToggleExtKeyboard();
                break;
            case 6:
                _listener.onTouchPointerScroll(true);
                break;
            case 7:
                _listener.onTouchPointerResetScrollZoom();
                break;
        }
    }
}
