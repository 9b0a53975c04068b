/*
 * Turns touches and mouse hover on the subclass's view into session input through one
 * SessionViewListener. A GestureDetector sorts taps, long presses and drags; each touch gesture is
 * framed by begin and end calls; and hover moves pass on as pointer moves. Until a listener is
 * set, touches are declined and left to the view itself.
 */
package rs.rdp2.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the session views. A subclass creates its view in initSessionView before calling this
 * class's version, which hands the view's touches to the SessionViewListener: a tap is a left
 * click, a long press a right click, a two-finger drag scrolls and a hovering mouse moves.
 */
public abstract class SessionView {

    public interface SessionViewListener {
        void onSessionViewBeginTouch();

        void onSessionViewEndTouch();

        void onSessionViewLeftTouch(int x, int y, boolean down);

        void onSessionViewRightTouch(int x, int y, boolean down);

        void onSessionViewMove(int x, int y);

        void onSessionViewScroll(boolean down);
    }

    private Context _context;
    private SessionViewListener _listener;

    public SessionView(Context context) {
        _context = context;
        // This runs during construction, before the subclass's field initializers. A subclass
        // field assigned in initSessionView keeps its value only if that field has no initializer.
        initSessionView(context);
    }

    public abstract View getView();

    public abstract void onKeyboardShown(boolean shown);

    public Context getContext() {
        return _context;
    }

    /**
     * Sessions are shown unscaled.
     */
    public float getZoom() {
        return 1.0f;
    }

    public void setSessionViewListener(SessionViewListener listener) {
        _listener = listener;
    }

    protected void initSessionView(Context context) {
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap becomes a full click, press then release at the same point, both sent
                // together when the finger lifts.
                _listener.onSessionViewLeftTouch((int) e.getX(), (int) e.getY(), true);
                _listener.onSessionViewLeftTouch((int) e.getX(), (int) e.getY(), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                _listener.onSessionViewRightTouch((int) e.getX(), (int) e.getY(), true);
                _listener.onSessionViewRightTouch((int) e.getX(), (int) e.getY(), false);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // This needs at least two fingers, and each scroll callback sends one step, so a
                // long drag sends many. distanceY is the old position minus the new one, so a
                // finger moving up gives down = true.
                if (e2.getPointerCount() > 1)
                    _listener.onSessionViewScroll(distanceY > 0);
                return true;
            }
        });

        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (_listener == null)
                    return false;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN)
                    _listener.onSessionViewBeginTouch();
                // The gesture callbacks use _listener without checking it; this holds because
                // events reach the detector only after the null check above.
                gestures.onTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    _listener.onSessionViewEndTouch();
                // Returning true keeps the later events of the gesture coming to this listener.
                return true;
            }
        });

        getView().setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (_listener == null || event.getActionMasked() != MotionEvent.ACTION_HOVER_MOVE)
                    return false;
                _listener.onSessionViewMove((int) event.getX(), (int) event.getY());
                return true;
            }
        });
    }
}
