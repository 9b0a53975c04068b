/*
 * Draws the session bitmap at the top left corner of a view that measures itself to the bitmap's
 * size, and to zero by zero before the first bitmap arrives. setBitmap swaps in a new bitmap and
 * asks for both a new layout and a redraw.
 */
package rs.rdp2.ui.rdp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import rs.rdp2.ui.SessionView;

/**
 * Shows the session's screen bitmap at its own size.
 */
public class RDPSessionView extends SessionView {
    /**
     * Assigned in initSessionView, which runs inside the base constructor. The field has no
     * initializer, so that value is not overwritten afterwards.
     */
    private ScreenView _view;
    private Bitmap _bitmap;

    private class ScreenView extends View {
        private Paint P = new Paint(Paint.FILTER_BITMAP_FLAG);

        public ScreenView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (_bitmap != null)
                canvas.drawBitmap(_bitmap, 0, 0, P);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (_bitmap == null)
                setMeasuredDimension(0, 0);
            else
                setMeasuredDimension(_bitmap.getWidth(), _bitmap.getHeight());
        }
    }

    public RDPSessionView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return _view;
    }

    public void setBitmap(Bitmap bitmap) {
        _bitmap = bitmap;
        // The new bitmap may differ in size, so the layout is redone as well as the drawing.
        _view.requestLayout();
        _view.invalidate();
    }

    @Override
    protected void initSessionView(Context context) {
        _view = new ScreenView(context);
        // The view must exist before the base version attaches its touch and hover listeners to
        // getView().
        super.initSessionView(context);
    }

    @Override
    public void onKeyboardShown(boolean shown) {

    }
}
