/*
 * Ties a FreeRDP session to the shared session screen. On creation it registers for the engine's
 * broadcasts, creates the session and connects; on failure it retries or finishes. The engine's
 * callbacks are posted to the main looper, where the screen bitmap is created, updated and
 * redrawn. Key, pointer, wheel and clipboard input go to the engine through LibFreeRDP, addressed
 * by the session's instance.
 */
package rs.rdp2.ui.rdp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.freerdp.freerdpcore.services.SessionState;

import bsh.Interpreter;

import rs.rdp2.Globals;
import rs.rdp2.data.KeyboardMapper;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.scripting.Session;
import rs.rdp2.ui.ClipboardManagerProxy;
import rs.rdp2.ui.SessionScreen;
import rs.rdp2.ui.SessionView;

/**
 * Screen of an RDP session, run by the FreeRDP engine.
 */
public class RDPSession extends SessionScreen {
    // mouse event flags of the RDP protocol
    private static final int PTR_FLAGS_WHEEL = 0x0200;
    /**
     * Wheel events carry their rotation in the low 9 bits, and this bit is the sign of that value.
     */
    private static final int PTR_FLAGS_WHEEL_NEGATIVE = 0x0100;
    private static final int PTR_FLAGS_MOVE = 0x0800;
    private static final int PTR_FLAGS_DOWN = 0x8000;
    private static final int PTR_FLAGS_BUTTON1 = 0x1000;
    private static final int PTR_FLAGS_BUTTON2 = 0x2000;

    /**
     * Bound to the main looper. Each engine callback below posts its work through it, so that work
     * runs on the main thread.
     */
    private Handler _h;
    private SessionState _session;
    private Bitmap _bitmap;
    /**
     * Counts failed connection attempts. It is compared with TRY_CONNECTION to choose between
     * another attempt and finishing.
     */
    private int _tries;
    /**
     * The last text received from the remote clipboard, kept so that this text can be recognised
     * when the device clipboard reports a change.
     */
    private String _remoteClipboard;

    /**
     * Follows the engine's broadcasts for this session's instance.
     */
    private BroadcastReceiver RDP_EVENTS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other instances are ignored, and so is every broadcast once the
            // session is closed.
            if (_session == null || intent.getLongExtra(Globals.EVENT_PARAM, 0) != _session.getInstance())
                return;
            switch (intent.getIntExtra(Globals.EVENT_TYPE, 0)) {
                case Globals.FREERDP_EVENT_CONNECTION_SUCCESS:
                    dismissProgress();
                    runScenario();
                    break;
                case Globals.FREERDP_EVENT_CONNECTION_FAILURE:
                    // TRY_CONNECTION tries in all, then the screen ends
                    if (++_tries < getSessionSettings().ADVANCED.TRY_CONNECTION)
                        connect();
                    else
                        finish();
                    break;
                case Globals.FREERDP_EVENT_DISCONNECTED:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler and the receiver are set up before the session is created and connected, so
        // they exist before the first callback or event can arrive.
        _h = new Handler(getMainLooper());
        registerReceiver(RDP_EVENTS, new IntentFilter(Globals.ACTION_EVENT_FREERDP));
        _session = Globals.getInstance().createSession(this, getSessionSettings());

        connect();
    }

    @Override
    protected void connect() {
        super.connect();
        _session.connect(this);
    }

    private long instance() {
        return _session == null ? 0 : _session.getInstance();
    }

    /**
     * The file in ADVANCED.SCRIPT runs with BeanShell, with "session" typing into this session.
     */
    private void runScenario() {
        final String script = getSessionSettings().ADVANCED.SCRIPT;
        if (script == null || script.isEmpty())
            return;
        // The script runs on its own thread, so typing through the keyboard mapper does not hold
        // up the main thread; a failure is only logged. The script runs again after each
        // successful connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Interpreter interpreter = new Interpreter();
                    interpreter.set("session", new Session(getKeyboardMapper()));
                    interpreter.source(script);
                } catch (Exception e) {
                    Log.e("RSRDP", "Scenario " + script + " failed", e);
                }
            }
        }).start();
    }

    /**
     * Keeps the last screen as the connection's thumbnail and frees the session.
     */
    @Override
    protected void closeSession() {
        if (_session == null)
            return;
        // The thumbnail is the last bitmap received, if any arrived. The instance is then freed
        // and cleared, so a second call returns at once.
        if (_bitmap != null)
            getSessionSettings().setScreenShot(_bitmap);
        Globals.getInstance().freeSession(_session.getInstance());
        _session = null;
    }

    @Override
    protected void cancelConnection() {
        closeSession();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(RDP_EVENTS);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Value 1 handles back as usual. Value 2 holds Alt (modifier bit 1) while sending virtual
        // key 115, which the mapper's F-key table gives as F4. Value 3 sends 27, the code of
        // Escape. Any other value ignores back.
        switch (getSessionSettings().ADVANCED.BACK_ACTION) {
            case 1:
                super.onBackPressed();
                break;
            case 2:
                getKeyboardMapper().pressModifiers(1);
                getKeyboardMapper().processKey(115);
                getKeyboardMapper().releaseModifiers(1);
                break;
            case 3:
                getKeyboardMapper().processKey(27);
                break;
        }
    }

    @Override
    public void processUnicodeKey(int unicode) {
        LibFreeRDP.sendUnicodeKeyEvent(instance(), unicode);
    }

    @Override
    public void processVirtualKey(int keyCode, boolean down) {
        LibFreeRDP.sendKeyEvent(instance(), keyCode, down);
    }

    @Override
    protected KeyboardMapper createKeyboardMapper() {
        return new RDPKeyboardMapper();
    }

    @Override
    protected SessionView createSessionView() {
        return new RDPSessionView(this);
    }

    @Override
    protected RDPSessionSettings getSessionSettings() {
        return (RDPSessionSettings) super.getSessionSettings();
    }

    @Override
    protected RDPSessionView getSessionView() {
        return (RDPSessionView) super.getSessionView();
    }

    @Override
    protected int getScreenWidth() {
        return _bitmap == null ? 0 : _bitmap.getWidth();
    }

    @Override
    protected int getScreenHeight() {
        return _bitmap == null ? 0 : _bitmap.getHeight();
    }

    // The engine calls these on its own thread

    @Override
    public void OnSettingsChanged(final int width, final int height, final int bpp) {
        _h.post(new Runnable() {
            @Override
            public void run() {
                // Each size change replaces the bitmap with a new one. More than 16 bits per pixel
                // gives ARGB_8888; otherwise it is RGB_565.
                _bitmap = Bitmap.createBitmap(width, height, bpp > 16 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                getSessionView().setBitmap(_bitmap);
            }
        });
    }

    @Override
    public void OnGraphicsUpdate(final int x, final int y, final int w, final int h) {
        _h.post(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive before the first size is known are dropped.
                if (_bitmap == null)
                    return;
                // Copies the changed rectangle from the engine into the bitmap, then redraws the
                // view.
                LibFreeRDP.updateGraphics(instance(), _bitmap, x, y, w, h);
                getSessionView().getView().invalidate();
            }
        });
    }

    @Override
    public void OnGraphicsResize(int w, int h, int bpp) {
        OnSettingsChanged(w, h, bpp);
    }

    @Override
    public void OnRemoteClipboardChanged(final String data) {
        _h.post(new Runnable() {
            @Override
            public void run() {
                _remoteClipboard = data;
                // _remoteClipboard is set before the device clipboard is written. When the change
                // comes back to onClipboardChanged it matches, and it is not sent back again.
                ClipboardManagerProxy.getClipboardManager(RDPSession.this).setClipboardData(data);
            }
        });
    }

    @Override
    public void onClipboardChanged(String newValue) {
        // the remote clipboard set here is not sent back
        if (!newValue.equals(_remoteClipboard))
            LibFreeRDP.sendClipboardData(instance(), newValue);
    }

    private void sendCursor(int x, int y, int flags) {
        LibFreeRDP.sendCursorEvent(instance(), x, y, flags);
    }

    private void sendCursor(Point p, int flags) {
        sendCursor(p.x, p.y, flags);
    }

    /**
     * A point of the session view, at its zoom.
     */
    private void sendViewCursor(int x, int y, int flags) {
        float zoom = getSessionView().getZoom();
        // RDPSessionView keeps the base zoom of 1.0, so a view point passes unchanged. At a zoom
        // of 2, a touch at (200, 100) would go as (100, 50).
        sendCursor((int) (x / zoom), (int) (y / zoom), flags);
    }

    @Override
    public void onSessionViewBeginTouch() {
    }

    @Override
    public void onSessionViewEndTouch() {
    }

    @Override
    public void onSessionViewLeftTouch(int x, int y, boolean down) {
        // A press sends 0x1000 | 0x8000 = 0x9000, and a release sends 0x1000, both at the same
        // point.
        sendViewCursor(x, y, PTR_FLAGS_BUTTON1 | (down ? PTR_FLAGS_DOWN : 0));
    }

    @Override
    public void onSessionViewRightTouch(int x, int y, boolean down) {
        sendViewCursor(x, y, PTR_FLAGS_BUTTON2 | (down ? PTR_FLAGS_DOWN : 0));
    }

    @Override
    public void onSessionViewMove(int x, int y) {
        sendViewCursor(x, y, PTR_FLAGS_MOVE);
    }

    /**
     * One wheel step of 120, down as its 9-bit negative.
     */
    @Override
    public void onSessionViewScroll(boolean down) {
        // Down sends 0x0200 | 0x0100 | 0x0088 = 0x0388, where 0x188 is -120 in 9 bits. Up sends
        // 0x0278, which is +120. The position sent with either is 0, 0.
        sendCursor(0, 0, PTR_FLAGS_WHEEL | (down ? PTR_FLAGS_WHEEL_NEGATIVE | 0x0088 : 0x0078));
    }

    @Override
    public void onTouchPointerLeftClick(int x, int y, boolean down) {
        // Touch pointer positions are converted with mapScreenCoordToSessionCoord, not divided by
        // the view zoom as session view touches are.
        sendCursor(mapScreenCoordToSessionCoord(x, y), PTR_FLAGS_BUTTON1 | (down ? PTR_FLAGS_DOWN : 0));
    }

    @Override
    public void onTouchPointerRightClick(int x, int y, boolean down) {
        sendCursor(mapScreenCoordToSessionCoord(x, y), PTR_FLAGS_BUTTON2 | (down ? PTR_FLAGS_DOWN : 0));
    }

    @Override
    public void onTouchPointerMove(int x, int y) {
        sendCursor(mapScreenCoordToSessionCoord(x, y), PTR_FLAGS_MOVE);
    }

    @Override
    public void onTouchPointerScroll(boolean down) {
        onSessionViewScroll(down);
    }

    @Override
    public void onTouchPointerResetScrollZoom() {
        getScrollView().scrollTo(0, 0);
    }
}
