package rs.rdp2.data;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Turns Android key events and Windows virtual-key codes into the session's input. Modifier bits
 * are 1 Alt, 2 Ctrl, 4 Shift and 8 Win.
 */
public abstract class KeyboardMapper {

    public interface KeyProcessingListener {
        void processVirtualKey(int virtualKeyCode, boolean down);

        void processUnicodeKey(int unicodeKey);

        void switchKeyboard(int keyboardType);

        void modifiersChanged();

        KeyEvent translationKey(KeyEvent event);
    }

    public abstract void init(Context context);

    public abstract KeyEvent remapProcessKey(KeyEvent ev);

    /**
     * @return true when the event was sent to the session
     */
    public abstract boolean processAndroidKeyEvent(KeyEvent ev);

    public abstract void reset(KeyProcessingListener l);

    /**
     * Sends one virtual key, pressed and released.
     */
    public abstract void processKey(int key);

    public abstract void pressModifiers(int state);

    public abstract void releaseModifiers(int state);

    public abstract void pushModifiers();

    public abstract void popModifiers();
}
