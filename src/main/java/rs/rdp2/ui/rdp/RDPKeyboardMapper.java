package rs.rdp2.ui.rdp;

import android.content.Context;
import android.view.KeyEvent;

import java.util.ArrayDeque;
import java.util.Deque;

import rs.rdp2.data.KeyboardMapper;

/**
 * Android key events become Windows virtual keys, or unicode characters for printable keys.
 */
public class RDPKeyboardMapper extends KeyboardMapper {
    /**
     * Left Alt, Ctrl, Shift and Win, for the modifier bits 1, 2, 4 and 8.
     */
    private static final int[] MODIFIER_KEYS = {0xA4, 0xA2, 0xA0, 0x5B};
    private static final int ALT_CTRL_WIN = 1 | 2 | 8;

    private KeyProcessingListener _listener;
    private int _modifiers;
    private Deque<Integer> _saved = new ArrayDeque<>();

    @Override
    public void init(Context context) {
    }

    @Override
    public KeyEvent remapProcessKey(KeyEvent ev) {
        return ev;
    }

    private static int virtualKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return 112 + keyCode - KeyEvent.KEYCODE_F1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_TAB:
                return 9;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 13;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 34;
            case KeyEvent.KEYCODE_MOVE_END:
                return 35;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 36;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            case KeyEvent.KEYCODE_INSERT:
                return 45;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 46;
        }
        return 0;
    }

    /**
     * A key-down sends the whole key; the key-up that follows it is left alone.
     */
    @Override
    public boolean processAndroidKeyEvent(KeyEvent ev) {
        if (ev.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        int vk = virtualKey(ev.getKeyCode());
        if (vk != 0) {
            processKey(vk);
            return true;
        }
        int unicode = ev.getUnicodeChar();
        if (unicode == 0)
            return false;
        // with Alt, Ctrl or Win held a letter or digit goes as its key, so that shortcuts work
        if ((_modifiers & ALT_CTRL_WIN) != 0 && unicode < 128 && Character.isLetterOrDigit(unicode))
            processKey(Character.toUpperCase(unicode));
        else
            _listener.processUnicodeKey(unicode);
        return true;
    }

    @Override
    public void reset(KeyProcessingListener l) {
        _listener = l;
        _modifiers = 0;
        _saved.clear();
    }

    @Override
    public void processKey(int key) {
        _listener.processVirtualKey(key, true);
        _listener.processVirtualKey(key, false);
    }

    /**
     * Presses the modifiers of state that are not held yet.
     */
    @Override
    public void pressModifiers(int state) {
        setModifiers(state & ~_modifiers, true);
    }

    /**
     * Releases the modifiers of state that are held.
     */
    @Override
    public void releaseModifiers(int state) {
        setModifiers(state & _modifiers, false);
    }

    private void setModifiers(int changed, boolean down) {
        if (changed == 0)
            return;
        for (int bit = 0; bit < MODIFIER_KEYS.length; bit++)
            if ((changed & (1 << bit)) != 0)
                _listener.processVirtualKey(MODIFIER_KEYS[bit], down);
        _modifiers = down ? _modifiers | changed : _modifiers & ~changed;
        _listener.modifiersChanged();
    }

    @Override
    public void pushModifiers() {
        _saved.push(_modifiers);
    }

    /**
     * Returns the modifiers to the state of the matching push.
     */
    @Override
    public void popModifiers() {
        if (_saved.isEmpty())
            return;
        int saved = _saved.pop();
        releaseModifiers(~saved);
        pressModifiers(saved);
    }
}
