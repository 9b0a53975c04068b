/*
 * Holds one remote session's settings (name, address, port, screen options and barcode-scanner
 * options) and turns scanned barcodes into keyboard input. Settings travel through a Parcel:
 * writeToParcel writes the concrete class name first, CREATOR reads that name back and calls that
 * class's Parcel constructor, and readFromParcel reads the remaining fields in the same order they
 * were written. For scanning, ScannerSettings.start picks a scanner from ADDRESS and opens it. The
 * scanner then calls onBarcode, which types PREFIX, the barcode and SUFFIX through the
 * KeyboardMapper given to start. Key events reach the scanner through SessionSettings.processKey.
 */
package rs.rdp2.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rs.rdp2.Globals;
import rs.rdp2.R;
import rs.rdp2.scanner.AbstractScanner;
import rs.rdp2.scanner.BTScanner;
import rs.rdp2.scanner.IDzorScanner;
import rs.rdp2.scanner.UrovoScanner;

import settings.SettingsField;

public abstract class SessionSettings implements Parcelable {


    /**
     * Screen options for the session. They are parceled by read and write, which must keep the
     * same field order as each other. Defaults: rotation option 2, keyboard and pointer on, full
     * screen off.
     */
    public class ScreenSettings {
        /**
         * The options string offers a list keyed 0, 1 and 2, and the stored value is that key.
         */
        @SettingsField(descrId = R.string.rotation, name = "rotation", order = 1, options = "{\"type\":\"list\",\"value\":[{\"k\":0,\"v\":\"Ланшафт\"},{\"k\":1,\"v\":\"Портрет\"},{\"k\":2,\"v\":\"По устройству\"}]}")
        public int ROTATION = 2;


        @SettingsField(descrId = R.string.keypad, name = "keypad")
        public boolean USE_KEYBOARD = true;

        @SettingsField(descrId = R.string.mousepad, name = "cursor")
        public boolean USE_POINTER = true;

        @SettingsField(descrId = R.string.full_screen, name = "fullScreen")
        public boolean FULL_SCREEN = false;



        /**
         * Booleans are stored as ints, and any non-zero int reads back as true.
         */
        protected void read(Parcel parcel) {
            ROTATION = parcel.readInt();
            USE_KEYBOARD = parcel.readInt() != 0;
            USE_POINTER = parcel.readInt() != 0;
            FULL_SCREEN = parcel.readInt() != 0;
        }

        protected void write(Parcel parcel) {
            parcel.writeInt(ROTATION);
            parcel.writeInt(USE_KEYBOARD ? 1 : 0);
            parcel.writeInt(USE_POINTER ? 1 : 0);
            parcel.writeInt(FULL_SCREEN ? 1 : 0);
        }
    }


    /**
     * Scanner options plus the runtime scanner state. _scanner, _mapper and the two key maps are
     * set only by start, so barcodes must not arrive before start has run.
     */
    public class ScannerSettings implements AbstractScanner.OnBarcodeRead {


        @SettingsField(descrId = R.string.use, name = "use", order = 0)
        public boolean USE;

        /**
         * The options string names getAddresses as the picker for this field, so renaming that
         * method breaks the link.
         */
        @SettingsField(descrId = R.string.scanner_address, name = "address", order = 1, options = "{\"pick\":\"getAddresses\",\"readonly\":1}")
        public String ADDRESS;

        @SettingsField(descrId = R.string.use_cr, name = "usecr", order = 2)
        public boolean USE_CR;

        @SettingsField(descrId = R.string.barcode_prefix, name = "prefix", order = 3)
        public String PREFIX = EMPTY_STRING;

        /**
         * The default suffix "[enter]" sends a newline after every barcode.
         */
        @SettingsField(descrId = R.string.barcode_suffix, name = "suffix", order = 4)
        public String SUFFIX = "[enter]";


        private AbstractScanner _scanner;
        private KeyboardMapper _mapper;
        private KeyCharacterMap full, virtual;

        protected void read(Parcel parcel) {
            // Only exactly 1 reads as true here, unlike the other boolean fields, which accept any
            // non-zero int. write only ever produces 0 or 1.
            USE = parcel.readInt() == 1;
            ADDRESS = parcel.readString();
            USE_CR = parcel.readInt() != 0;
            PREFIX = parcel.readString();
            SUFFIX = parcel.readString();
        }

        protected void write(Parcel parcel) {
            parcel.writeInt(USE ? 1 : 0);
            parcel.writeString(ADDRESS);
            parcel.writeInt(USE_CR ? 1 : 0);
            parcel.writeString(PREFIX);
            parcel.writeString(SUFFIX);
        }

        /**
         * Shows a pick list. The Urovo and IDZOR entries appear only on those devices, followed by
         * every bonded Bluetooth device as "name\naddress". The chosen entry is written into the
         * view, which must be a TextView, and into ADDRESS, so start later matches it against
         * UROVO_SCANNER or IDZOR_SCANNER.
         */
        protected void getAddresses(final View view) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            final ArrayAdapter adapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_list_item_1);
            if (Globals.getInstance().isUrovo()) {
                adapter.add(UROVO_SCANNER);
            }
            if (Globals.getInstance().isIdzor()) {
                adapter.add(IDZOR_SCANNER);
            }
            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice device : devices) {
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
            b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((TextView) view).setText((CharSequence) adapter.getItem(i));
                    ADDRESS = ((String) adapter.getItem(i));
                }
            });
            b.create().show();

        }

        /**
         * Loads the FULL and VIRTUAL_KEYBOARD key maps that getEvents needs, keeps the mapper for
         * output, and picks the scanner by exact match of ADDRESS. Any other value, including
         * null, falls through to BTScanner. The scanner reports back through onBarcode on this
         * object.
         */
        public void start(Context context, KeyboardMapper mapper) {
            full = KeyCharacterMap.load(KeyCharacterMap.FULL);
            virtual = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            _mapper = mapper;
            if (UROVO_SCANNER.equals(ADDRESS)) {
                _scanner = new UrovoScanner(context, this);
            } else if (IDZOR_SCANNER.equals(ADDRESS)) {
                _scanner = new IDzorScanner(context, this);
            } else {
                _scanner = new BTScanner(this, this);
            }
            _scanner.open();
        }

        /**
         * Closes the scanner if one was started and drops the mapper. _scanner itself is kept.
         */
        public void stop() {
            if (_scanner != null) {
                _scanner.close();
            }
            _mapper = null;
        }

        @Override
        public void onBarcode(String barcode) {
            // Each barcode is wrapped as PREFIX template, then barcode characters, then SUFFIX
            // template.
            processBarcode(barcode);
        }

        // Sends a prefix/suffix template: "[name]" is a special key or modifier,
        // "{...}" keeps pressed modifiers held for the enclosed text, "\" escapes the next char.
        private void parseSpecial(String part) {
            // Every template is bracketed by pushModifiers and popModifiers, even an empty one,
            // where the loop body never runs.
            _mapper.pushModifiers();
            // Each step takes the first character off rest. ch ends up either 0, meaning nothing
            // to type, or the character to send or append.
            String rest = part;
            boolean started = false;
            char ch;
            int modifiers = 0;
            boolean special = false;
            String token = EMPTY_STRING;
            while (!rest.isEmpty()) {
                ch = rest.charAt(0);
                rest = rest.substring(1);
                // A backslash makes the next character literal and skips the switch. A trailing
                // lone backslash is sent as itself.
                if (ch == '\\') {
                    if (!rest.isEmpty()) {
                        ch = rest.charAt(0);
                        rest = rest.substring(1);
                    }
                } else {
                    switch (ch) {
                        // '}' only ends a held block opened by '{'. Otherwise it is typed
                        // literally.
                        case '}':
                            if (special) {
                                _mapper.releaseModifiers(modifiers);
                                special = false;
                                modifiers = 0;
                                ch = 0;
                            }
                            break;
                        // '{' opens a held block only when a modifier token came before it.
                        // Otherwise it is typed literally. Example: "[ctrl]{ab}" holds ctrl for a
                        // and b, then releases it at '}'.
                        case '{':
                            if (modifiers != 0) {
                                special = true;
                                ch = 0;
                            }
                            break;
                        // A '[' inside an open token is appended to the token.
                        case '[':
                            if (!started) {
                                started = true;
                                token = EMPTY_STRING;
                                ch = 0;
                            }
                            break;
                        // A ']' with no open token is typed literally. Tokens are matched
                        // case-insensitively.
                        case ']':
                            if (started) {
                                started = false;
                                token = token.toLowerCase();
                                // "[delay:500]" sleeps 500 ms on the calling thread between keys.
                                // A missing or unparsable number gives t = 0 and no sleep.
                                if (token.startsWith("delay")) {
                                    ch = 0;
                                    String[] p = token.split(":");
                                    if (p.length > 1) {
                                        int t = 0;
                                        try {
                                            t = Integer.parseInt(p[1].trim());
                                        } catch (Exception e) {
                                        }
                                        if (t != 0) {
                                            try {
                                                Thread.sleep(t);
                                            } catch (Exception e) {
                                            }
                                        }

                                    }
                                } else if ("enter".equals(token)) {
                                    // "enter" and "lf" both produce a newline character.
                                    ch = '\n';
                                } else if ("tab".equals(token)) {
                                    ch = '\t';
                                } else if ("lf".equals(token)) {
                                    ch = '\n';
                                } else if ("alt".equals(token)) {
                                    // Modifier tokens only add bits: alt 1, ctrl 2, shift 4, win
                                    // 8. They type nothing themselves.
                                    modifiers |= 1;
                                    ch = 0;
                                } else if ("ctrl".equals(token)) {
                                    modifiers |= 2;
                                    ch = 0;
                                } else if ("win".equals(token)) {
                                    modifiers |= 8;
                                    ch = 0;
                                } else if ("shift".equals(token)) {
                                    modifiers |= 4;
                                    ch = 0;
                                } else if ("f1".equals(token)) {
                                    // f1 to f12 send codes 112 to 123 at once, while any modifiers
                                    // pressed earlier are still down. They do not clear modifiers.
                                    _mapper.processKey(112);
                                    ch = 0;
                                } else if ("f2".equals(token)) {
                                    _mapper.processKey(113);
                                    ch = 0;
                                } else if ("f3".equals(token)) {
                                    _mapper.processKey(114);
                                    ch = 0;
                                } else if ("f4".equals(token)) {
                                    _mapper.processKey(115);
                                    ch = 0;
                                } else if ("f5".equals(token)) {
                                    _mapper.processKey(116);
                                    ch = 0;
                                } else if ("f6".equals(token)) {
                                    _mapper.processKey(117);
                                    ch = 0;
                                } else if ("f7".equals(token)) {
                                    _mapper.processKey(118);
                                    ch = 0;
                                } else if ("f8".equals(token)) {
                                    _mapper.processKey(119);
                                    ch = 0;
                                } else if ("f9".equals(token)) {
                                    _mapper.processKey(120);
                                    ch = 0;
                                } else if ("f10".equals(token)) {
                                    _mapper.processKey(121);
                                    ch = 0;
                                } else if ("f11".equals(token)) {
                                    _mapper.processKey(122);
                                    ch = 0;
                                } else if ("f12".equals(token)) {
                                    _mapper.processKey(123);
                                    ch = 0;
                                } else {
                                    // Unknown tokens are dropped silently.
                                    ch = 0;
                                }
                                token = EMPTY_STRING;
                                // The full accumulated set is pressed again after every closed
                                // token. So "[ctrl][alt]" presses 2 and then 3.
                                if (modifiers != 0) {
                                    _mapper.pressModifiers(modifiers);
                                }
                            }
                            break;
                    }
                }
                if (!started) {
                    if (ch != 0) {
                        // Sends the single character as key events through the mapper.
                        KeyEvent[] events = getEvents(EMPTY_STRING + ch);
                        for (KeyEvent e : events) {
                            _mapper.processAndroidKeyEvent(e);
                        }
                        // Without a '{' block, modifiers cover only the next typed character.
                        // "[shift]ab" releases shift after a, so b is typed plain.
                        if (modifiers != 0 && !special) {
                            _mapper.releaseModifiers(modifiers);
                            modifiers = 0;
                        }
                    }
                } else {
                    if (ch != 0) {
                        // Characters between '[' and ']' build the token name instead of being
                        // typed.
                        token += ch;
                    }
                }
            }
            _mapper.popModifiers();
        }

        /**
         * Converts text to key events. It tries the FULL map, then the VIRTUAL_KEYBOARD map, and
         * builds events by hand only when both fail for the whole string. The result is never
         * null; empty or null input gives an empty array.
         */
        private KeyEvent[] getEvents(String value) {
            if (value == null || value.isEmpty()) {
                return new KeyEvent[0];
            }
            char[] chars = new char[value.length()];
            for (int c = 0; c < value.length(); c++) {
                chars[c] = value.charAt(c);
            }
            KeyEvent[] events = full.getEvents(chars);
            if (events == null) {
                events = virtual.getEvents(chars);
            }
            if (events == null) {
                Log.d("RSRDP", "Manual build!");
                // Manual path: each character becomes a down/up pair whose code is found by the
                // name KEYCODE_ plus the upper-cased character, after the remapping below. Example
                // "A1я": A gives KEYCODE_A with shift, 1 gives KEYCODE_1, я gives KEYCODE_Z.
                List<KeyEvent> evs = new ArrayList<>();
                for (char ch : chars) {
                    try {
                        String key = EMPTY_STRING + Character.toUpperCase(ch);
                        Log.e("ZZ", EMPTY_STRING + ch);
                        // Cyrillic letters, either case, map to the key at the same position of a
                        // Latin layout
                        switch (Character.toUpperCase(ch)) {
                            case 'А':
                                key = "F";
                                break;
                            case 'Б':
                                key = "COMMA";
                                break;
                            case 'В':
                                key = "D";
                                break;
                            case 'Г':
                                key = "U";
                                break;
                            case 'Д':
                                key = "L";
                                break;
                            case 'Е':
                                key = "T";
                                break;
                            case 'Ж':
                                key = "SEMICOLON";
                                break;
                            // '_' and ':' reuse the MINUS and SEMICOLON keys. The shift rule below
                            // adds shift, because neither is a digit, lowercase, comma or period.
                            case '_':
                                key = "MINUS";
                                break;
                            case ':':
                                key = "SEMICOLON";
                                break;
                            case 'З':
                                key = "P";
                                break;
                            case 'И':
                                key = "B";
                                break;
                            case 'Й':
                                key = "Q";
                                break;
                            case 'К':
                                key = "R";
                                break;
                            case 'Л':
                                key = "K";
                                break;
                            case 'М':
                                key = "V";
                                break;
                            case 'Н':
                                key = "Y";
                                break;
                            case 'О':
                                key = "J";
                                break;
                            case 'П':
                                key = "G";
                                break;
                            case 'Р':
                                key = "H";
                                break;
                            case 'С':
                                key = "C";
                                break;
                            case 'Т':
                                key = "N";
                                break;
                            case 'У':
                                key = "E";
                                break;
                            case 'Ф':
                                key = "A";
                                break;
                            case 'Х':
                                key = "LEFT_BRACKET";
                                break;
                            case 'Ц':
                                key = "W";
                                break;
                            case 'Ч':
                                key = "X";
                                break;
                            case 'Ш':
                                key = "I";
                                break;
                            case 'Щ':
                                key = "O";
                                break;
                            case 'Ъ':
                                key = "RIGHT_BRACKET";
                                break;
                            case 'Ы':
                                key = "S";
                                break;
                            case 'Ь':
                                key = "M";
                                break;
                            case 'Э':
                                key = "APOSTROPHE";
                                break;
                            case 'Ю':
                                key = "PERIOD";
                                break;
                            case 'Я':
                                key = "Z";
                                break;
                            case ',':
                                key = "COMMA";
                                break;
                            case '.':
                                key = "PERIOD";
                                break;
                        }
                        // Looks up the KEYCODE_ constant by name. A character with no matching
                        // constant, for example '-' giving "KEYCODE_-", throws and is skipped with
                        // a log entry, so the output can be shorter than the input.
                        int keyCode = KeyEvent.class.getDeclaredField("KEYCODE_" + key).getInt(null);
                        KeyEvent ev;
                        // Shift is set for every char that is neither a digit, lowercase, a comma
                        // nor a period.
                        evs.add(ev = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0, Character.isDigit(ch) || Character.isLowerCase(ch) || ch == ',' || ch == '.' ? 0 : KeyEvent.META_SHIFT_ON));
                        // The up event is a copy of the down event with only the action changed,
                        // keeping its code, meta state and times.
                        evs.add(KeyEvent.changeAction(ev, KeyEvent.ACTION_UP));
                    } catch (Exception e) {
                        Log.d("RSRDP", "Fetch fail ", e);
                    }
                }
                events = evs.toArray(new KeyEvent[evs.size()]);
            }
            return events == null ? new KeyEvent[0] : events;
        }

        /**
         * Prefix, barcode and suffix are typed in that order on the scanner callback's thread. A
         * null PREFIX or SUFFIX is skipped, and an empty one types nothing.
         */
        private void processBarcode(String barcode) {
            if (PREFIX != null) {
                parseSpecial(PREFIX);
            }
            KeyEvent[] events = getEvents(barcode);
            if (events != null) {
                for (KeyEvent ev : events) {
                    _mapper.processAndroidKeyEvent(ev);
                }
            } else {
                Log.d("RSRDP", "No keys for " + barcode);
            }
            if (SUFFIX != null) {
                parseSpecial(SUFFIX);
            }
        }

        /**
         * Lets the active scanner consume a key event. Returns false when start was never called.
         */
        public boolean processKey(KeyEvent event) {
            if (_scanner != null) {
                return _scanner.onKey(event);
            }
            return false;
        }

    }

    @SettingsField(descrId = R.string.name, name = "name", order = 0)
    public String NAME = EMPTY_STRING;

    @SettingsField(descrId = R.string.address, name = "address", order = 1, type = "uri")
    public String ADDRESS = EMPTY_STRING;

    @SettingsField(descrId = R.string.port, name = "port", order = 2)
    public int PORT;


    /**
     * Marked order 6, after SCREEN at 5. The order values, not the declaration order, rank the
     * fields.
     */
    @SettingsField(descrId = R.string.barcode, name = "scanner", order = 6)
    public ScannerSettings SCANNER = new ScannerSettings();


    @SettingsField(descrId = R.string.screen, name = "screen", order = 5)
    public ScreenSettings SCREEN = new ScreenSettings();


    /**
     * Record id, set through setId and carried through the Parcel round-trip.
     */
    private long _id;

    public SessionSettings() {
    }

    /**
     * CREATOR finds this constructor by reflection, so each concrete subclass needs a public
     * constructor taking a Parcel. The class name has already been consumed before this runs.
     */
    public SessionSettings(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }


    /**
     * Copies every parceled field into clone by writing this object and reading it back. The
     * leading class name is read and discarded so the clone keeps its own type. The id is copied
     * too, and the Parcel is recycled even if reading fails.
     */
    public void cloneTo(SessionSettings clone) {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readString();
            clone.readFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getClass().getName());
        parcel.writeLong(_id);
        parcel.writeString(NAME);
        parcel.writeString(ADDRESS);
        SCREEN.write(parcel);
        SCANNER.write(parcel);
    }

    /**
     * Expects the class name to have been read already, so the Parcel position must be just past
     * it.
     */
    public void readFromParcel(Parcel parcel) {
        _id = parcel.readLong();
        NAME = parcel.readString();
        ADDRESS = parcel.readString();
        SCREEN.read(parcel);
        SCANNER.read(parcel);
    }

    public void setId(long id) {
        this._id = id;
    }

    public long id() {
        return this._id;
    }

    /**
     * On IDZOR devices the left shift key is consumed here and never reaches the scanner. Every
     * other key is offered to the scanner.
     */
    public boolean processKey(KeyEvent event) {
        if (Globals.getInstance().isIdzor() && event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) {
            return true;
        }
        return SCANNER.processKey(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Each concrete settings type reports an Activity class.
     */
    public abstract Class<? extends Activity> getActivityClass();


    /**
     * Used to build strings by concatenation, such as EMPTY_STRING + ch, and as the reset value
     * for tokens.
     */
    public static final String EMPTY_STRING = "";
    /**
     * Entry text shown by getAddresses and compared with ADDRESS in start. These must stay
     * identical in both places.
     */
    public static final String UROVO_SCANNER = "Urovo";
    public static final String IDZOR_SCANNER = "IDZOR-300";


    /**
     * Rebuilds the concrete subclass named at the head of the Parcel. Any failure, such as an
     * unknown class or no public Parcel constructor, returns null instead of throwing.
     */
    public static final Parcelable.Creator<SessionSettings> CREATOR = new Parcelable.Creator<SessionSettings>() {
        public SessionSettings createFromParcel(Parcel parcel) {
            try {
                return (SessionSettings) Class.forName(parcel.readString()).getConstructor(Parcel.class).newInstance(parcel);
            } catch (Exception e) {
                return null;
            }
        }

        public SessionSettings[] newArray(int size) {
            return new SessionSettings[size];
        }
    };


}
