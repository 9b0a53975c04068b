/*
 * Passes key events straight through to the SSH terminal view without remapping them. Back, menu
 * and volume keys return false so the system handles them, each other key-down goes to the view
 * given at construction, and key-ups are not consumed. The modifier, reset and key-code hooks do
 * nothing.
 */
package rs.rdp2.ui.ssh;

import android.content.Context;
import android.view.KeyEvent;

import rs.rdp2.data.KeyboardMapper;

public class SSHKeyboardMapper extends KeyboardMapper {
    private SSHSessionView _view;

    public SSHKeyboardMapper(SSHSessionView v) {
        _view = v;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public KeyEvent remapProcessKey(KeyEvent ev) {
        /* Plain SSH does not remap keys */
        return ev;
    }

    @Override
    public boolean processAndroidKeyEvent(KeyEvent ev) {
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            default:
                // Only the down half of a keystroke reaches the view, so each press types once;
                // the matching up event is reported as unconsumed.
                if(ev.getAction() == KeyEvent.ACTION_DOWN) {
                    _view.processKeyEvent(ev);
                    return true; // event consumed
                } else {
                    return false;
                }
        }

    }

    @Override
    public void reset(KeyProcessingListener l) {

    }

    @Override
    public void processKey(int key) {

    }

    @Override
    public void pressModifiers(int state) {

    }

    @Override
    public void releaseModifiers(int state) {

    }

    @Override
    public void pushModifiers() {

    }

    @Override
    public void popModifiers() {

    }
}
