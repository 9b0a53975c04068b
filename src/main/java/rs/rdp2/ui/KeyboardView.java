package rs.rdp2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the layout keyboard: the extra key row. Its keys are handled by the session screen.
 */
public class KeyboardView extends LinearLayout {

    public interface ExKeyboardListener {
        void onKey(int keyCode);
    }

    private ExKeyboardListener _listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExKeyboardListener(ExKeyboardListener listener) {
        _listener = listener;
    }
}
