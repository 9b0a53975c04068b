/*
 * Turns text and key codes into keyboard input through a KeyboardMapper. sendString converts text
 * to Android KeyEvents with getEvents and feeds each one to the mapper. sendKey sends one key
 * code, pressing and releasing modifiers around it only when ctrlkeys is nonzero.
 */
package rs.rdp2.scripting;

import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import rs.rdp2.data.KeyboardMapper;

public class Session {

    private KeyboardMapper _mapper;
    private KeyCharacterMap full;
    private KeyCharacterMap virtual;

    public Session(KeyboardMapper mapper) {
        _mapper = mapper;
        full = KeyCharacterMap.load(KeyCharacterMap.FULL);
        virtual = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    }

    /**
     * Tries the full key map, then the virtual keyboard map, then builds events by hand; null or
     * empty text yields no events.
     */
    private KeyEvent[] getEvents(String text) {
        if (text == null) return new KeyEvent[0];
        if (text.isEmpty()) return new KeyEvent[0];

        char chars[] = new char[text.length()];
        for (int t = 0 ; t < text.length() ; t++) {
            chars[t] = text.charAt(t);
        }



        KeyEvent[] events = full.getEvents(chars);

        if (events == null) {
            events = virtual.getEvents(chars);
        }

        // Fallback: each character is looked up as a KeyEvent.KEYCODE_<name> field by reflection,
        // for example '5' becomes KEYCODE_5 and 'a' KEYCODE_A. Characters with no matching field
        // are logged and skipped.
        if (events == null) {
            Log.d("RSRDP", "Manual build!");
            ArrayList<KeyEvent> list = new ArrayList<>();

            for (char ch : chars ) {
                try {

                    // The default name is the upper-cased character; the switch overrides it for
                    // three punctuation characters.
                    String name = ""+Character.toUpperCase(ch);

                    switch (ch) {
                        case ',':
                            name = "COMMA";
                            break;
                        case ':':
                            name = "SEMICOLON";
                            break;
                        case '.':
                            name = "PERIOD";
                            break;
                    }

                    Field f = KeyEvent.class.getDeclaredField("KEYCODE_" + name);
                    int val = f.getInt(null);
                    KeyEvent ev;
                    // Each found character adds a down event and a matching up event. Shift is set
                    // for every character except digits, lower-case letters, comma and period, so
                    // 'A' sends KEYCODE_A with shift and ':' sends KEYCODE_SEMICOLON with shift.
                    list.add(ev = new KeyEvent(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            KeyEvent.ACTION_DOWN,
                            val,
                            0,
                            Character.isDigit(ch) || Character.isLowerCase(ch) || ch == ',' || ch == '.' ? 0 : KeyEvent.META_SHIFT_ON
                    ));

                    list.add(KeyEvent.changeAction(ev, KeyEvent.ACTION_UP));
                } catch (Exception e) {
                    Log.d("RSRDP", "Fetch fail ", e);
                }
            }

            events = list.toArray(new KeyEvent[list.size()]);
        }

        if (events == null)
            return new KeyEvent[0];
        return events;
    }

    public void sendKey(int code, int ctrlkeys) {
        // Modifiers are pressed before and released after the key, so the key is seen with them
        // held.
        if (ctrlkeys != 0) _mapper.pressModifiers(ctrlkeys);
        _mapper.processKey(code);
        if (ctrlkeys != 0) _mapper.releaseModifiers(ctrlkeys);
    }

    public void sendString(String string) {
        for (KeyEvent evt : getEvents(string)) {
            // Events are passed in order, so each down precedes its up.
            _mapper.processAndroidKeyEvent(evt);
        }
    }

    /**
     * Sending files is not supported; always returns false.
     */
    public boolean sendFile(File file, String file_path) {
        return false;
    }

}
