/*
 * Runs a remote-desktop session screen. It builds its views from the SessionSettings carried in
 * the launching intent, then routes hardware keys, the on-screen extra keys, the touch pointer,
 * menus and the soft keyboard into the KeyboardMapper and SessionView that subclasses create.
 * Sticky modifiers tapped on the extra-key row collect in a bit mask. That mask is pressed before
 * mapped hardware keys and released after each extra-row key. A global layout listener reads the
 * window's visible frame to detect the soft keyboard, lift the extra key row above it and shrink
 * the view port. Connecting, the progress dialog and closing run through connect, dismissProgress
 * and disconnect, and a close the user starts is confirmed first.
 */
package rs.rdp2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.freerdp.freerdpcore.services.LibFreeRDP;

import rs.rdp2.R;
import rs.rdp2.data.KeyboardMapper;
import rs.rdp2.data.SessionSettings;

/**
 * Abstract base for a session activity. Subclasses supply the session view, the keyboard mapper
 * and the screen size used to clamp mapped coordinates, and may override the cancelConnection and
 * closeSession hooks.
 */
public abstract class SessionScreen extends Activity implements KeyboardMapper.KeyProcessingListener, TouchPointerView.TouchPointerListener,
                                                                ClipboardManagerProxy.OnClipboardChangedListener, LibFreeRDP.UIEventListener, SessionView.SessionViewListener, KeyboardView.ExKeyboardListener, View.OnClickListener
{
    /**
     * Holds 17 until onCreate converts it in place to pixels. It is the top and left margin around
     * the session view while the touch pointer is shown, and the offset subtracted in
     * mapScreenCoordToSessionCoord.
     */
    private int LEFT_TOP_SIZE = 0x11;
    /**
     * Holds 109 until onCreate converts it to pixels. It is the bottom and right margin around the
     * session view while the touch pointer is shown.
     */
    private int RIGHT_BOTTOM_SIZE = 0x6d;
    /**
     * Shared by connect and showDialog. dismissProgress sets it back to null, so the next call
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Its height is rewritten by the keyboard visibility listener so the session area ends above
     * the soft keyboard and the extra key row.
     */
    protected RelativeLayout _viewPort;
    protected FrameLayout rootView;
    private KeyboardView keyboard_view;
    private MainMenuView main_menu;
    private InputMethodManager _imm;
    private TouchPointerView _pointer;
    /**
     * Soft keyboard mode: 0 means none is open. showHideKeyboard opens mode 1 and the touch
     * pointer's extended toggle uses mode 2. finish, showHideKeyboard and the layout listener
     * reset it to 0.
     */
    private int _keyboardType;
    private ScrollView2D _scrollView;
    private KeyboardMapper keyboardMapper;
    private ClipboardManagerProxy mClipboardManager;
    private SessionView sessionView;
    /**
     * Created in onCreateOptionsMenu only when USE_POINTER is set, so callbacks outside the menu
     * check it for null.
     */
    private MenuItem mousepad;
    /**
     * Created in onCreateOptionsMenu only when USE_KEYBOARD is set; every writer outside the menu
     * checks it for null first.
     */
    private MenuItem keyboard;

    View main_content;
    View btnAlt, btnCtrl, btnEsc, btnShift, btnWin;
    View btnUp, btnDown, btnLeft, btnRight, btnCtx, btnPgUp, btnPgDn, btnHome, btnEnd;
    View btnF1, btnF2, btnF3, btnF4, btnF5, btnF6, btnF7, btnF8, btnF9, btnF10, btnF11, btnF12;
    View menuContainer, menuTouchPad, menuKeyboard, menuEndSession;
    View fwEditText;
    View showMenuBtn, blockMenu;

    /**
     * Sticky modifier bit mask toggled by the extra-key row: 1 is Alt, 2 Ctrl, 4 Shift and 8 Win.
     * For example, tapping Ctrl and then Shift gives 6.
     */
    private int mods = 0;

    protected SessionView getSessionView()
    { return sessionView; }

    /**
     * Read from the intent's "Connection" extra at the start of onCreate. Almost every method
     * reads its flags, so nothing here works before onCreate.
     */
    private SessionSettings SESSION;
    protected SessionSettings getSessionSettings() { return SESSION; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.session);

        SESSION = getIntent().getParcelableExtra("Connection");
        if (SESSION.SCREEN.FULL_SCREEN)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = findViewById(R.id.session_root_view);
        _viewPort = findViewById(R.id.v_ui_holder);

        // The pointer overlay exists only with this flag; otherwise _pointer stays null. Every
        // path that touches it is guarded by USE_POINTER or reached through the mousepad item or
        // the pointer itself, both of which exist only under the same flag.
        if (SESSION.SCREEN.USE_POINTER)
        {
            _pointer = new TouchPointerView(this);
            _pointer.setTouchPointerListener(this);
            // Starts hidden; toggleBorders shows it together with the session view margins.
            _pointer.setVisibility(View.GONE);


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.CENTER;
            rootView.addView(_pointer, params);
        }

        // Inflated with attachToRoot false, so it is added below with explicit full-width
        // parameters.
        main_menu = (MainMenuView)getLayoutInflater().inflate(R.layout.main_menu, rootView, false);
        main_menu.setExKeyboardListener(this);

        if (main_menu != null)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            rootView.addView(main_menu, params);
        }


        // The extra key row, its buttons and their click wiring exist only with this flag. Without
        // it the button fields stay null, and onClick never sees their ids.
        if (SESSION.SCREEN.USE_KEYBOARD)
        {
            keyboard_view = (KeyboardView)getLayoutInflater().inflate(R.layout.keyboard, rootView, false);
            keyboard_view.setExKeyboardListener(this);
            keyboard_view.setVisibility(View.GONE);

            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                // Bottom gravity lets the layout listener lift the row above the soft keyboard by
                // setting its bottom margin.
                params.gravity = Gravity.BOTTOM;
                rootView.addView(keyboard_view, params);
            }

            // initBtnViews must run first because setClickBtnKeyboard dereferences every field it
            // fills.
            initBtnViews();
            setClickBtnKeyboard();
        }

        // get pixel value of 17dp and 109dp
        LEFT_TOP_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_TOP_SIZE, getResources().getDisplayMetrics());
        // applyDimension scales by display density. At density 2.0, for example, 17 becomes 34
        // pixels and 109 becomes 218.
        RIGHT_BOTTOM_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIGHT_BOTTOM_SIZE, getResources().getDisplayMetrics());

        _imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Layout callbacks arrive after onCreate returns, so getSessionView inside the listener
        // sees the session view assigned just below.
        addKeyboardVisibilityListener();

        sessionView = createSessionView();

        sessionView.setSessionViewListener(this);
        // Focusable in touch mode so the session view can hold key focus while the user is
        // touching the screen.
        sessionView.getView().setFocusable(true);
        sessionView.getView().setFocusableInTouchMode(true);

        // SessionView after keyboard!
        RelativeLayout sv = findViewById(R.id.v_session_holder);
        // Anchored to the parent's top-left corner so the margins set by toggleBorders move it in
        // from that corner.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        sv.addView(sessionView.getView(), lp);

        _scrollView = findViewById(R.id.v_scroll_view);

        keyboardMapper = createKeyboardMapper();
        // init and then reset run before any key can reach the mapper, both with this activity as
        // the listener.
        keyboardMapper.init(this);
        keyboardMapper.reset(this);

        mClipboardManager = ClipboardManagerProxy.getClipboardManager(this);
        mClipboardManager.addClipboardChangedListener(this);

        // The scanner is given the mapper, so this must follow its creation. onDestroy stops the
        // scanner under the same flag.
        if (SESSION.SCANNER.USE)
            SESSION.SCANNER.start(this, keyboardMapper);
  }

    /**
     * Looks up the extra-key row buttons and the menu views by id, and wires the show-menu button
     * that toggles blockMenu.
     */
    private void initBtnViews()
    {
        btnAlt = findViewById(R.id.key_alt);
        btnCtrl = findViewById(R.id.key_ctrl);
        btnEsc = findViewById(R.id.key_esc);
        btnShift = findViewById(R.id.key_shift);
        btnWin = findViewById(R.id.key_win);

        btnUp = findViewById(R.id.key_up);
        btnDown = findViewById(R.id.key_down);
        btnLeft = findViewById(R.id.key_left);
        btnRight = findViewById(R.id.key_right);
        btnCtx = findViewById(R.id.key_menu);
        btnPgUp = findViewById(R.id.key_pgup);
        btnPgDn = findViewById(R.id.key_pgdn);
        btnHome = findViewById(R.id.key_home);
        btnEnd = findViewById(R.id.key_end);

        btnF1 = findViewById(R.id.key_f1);
        btnF2 = findViewById(R.id.key_f2);
        btnF3 = findViewById(R.id.key_f3);
        btnF4 = findViewById(R.id.key_f4);
        btnF5 = findViewById(R.id.key_f5);
        btnF6 = findViewById(R.id.key_f6);
        btnF7 = findViewById(R.id.key_f7);
        btnF8 = findViewById(R.id.key_f8);
        btnF9 = findViewById(R.id.key_f9);
        btnF10 = findViewById(R.id.key_f10);
        btnF11 = findViewById(R.id.key_f11);
        btnF12 = findViewById(R.id.key_f12);


        menuTouchPad = findViewById(R.id.menu_mousepad);
        menuKeyboard = findViewById(R.id.menu_keyboard);
        menuEndSession =  findViewById(R.id.menu_close_session);

        fwEditText = findViewById(R.id.fw_edit_text);

        showMenuBtn = findViewById(R.id.show_menu_btn);
        showMenuBtn.setOnClickListener(this);

        blockMenu = findViewById(R.id.block_menu);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.show_menu_btn:
                // Toggles blockMenu between VISIBLE and GONE.
                if (blockMenu.getVisibility() == View.VISIBLE)
                    blockMenu.setVisibility(View.GONE);
                else
                    blockMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.key_alt:
                // Flips the Alt bit. For example, mods 3 becomes 2 and mods 2 becomes 3.
                if ((mods & 0x0001) == 0x0001)
                    mods = mods & ~0x0001;
                else
                    mods = mods | 0x0001;
                setColorMods();
                break;

            case R.id.key_ctrl:
                if ((mods & 0x0002) == 0x0002)
                    mods = mods & ~0x0002;
                else
                    mods = mods | 0x0002;
                setColorMods();
                break;

            case R.id.key_shift:
                if ((mods & 4) == 4)
                    mods = mods & ~4;
                else
                    mods = mods | 4;
                setColorMods();
                break;

            case R.id.key_win:
                if ((mods & 8) == 8)
                    mods = mods & ~8;
                else
                    mods = mods | 8;
                setColorMods();
                break;


            // Each key case passes a fixed code to processKey and then calls releaseAllModifiers,
            // which ends any chord that was held with it.
            case R.id.key_down:
                getKeyboardMapper().processKey(40);
                releaseAllModifiers();
                break;

            case R.id.key_esc:
                getKeyboardMapper().processKey(27);
                releaseAllModifiers();
                break;

            case R.id.key_f1:
                getKeyboardMapper().processKey(112);
                releaseAllModifiers();
                break;

            case R.id.key_f2:
                getKeyboardMapper().processKey(113);
                releaseAllModifiers();
                break;

            case R.id.key_f3:
                getKeyboardMapper().processKey(114);
                releaseAllModifiers();
                break;

            case R.id.key_f4:
                getKeyboardMapper().processKey(115);
                releaseAllModifiers();
                break;

            case R.id.key_f5:
                getKeyboardMapper().processKey(116);
                releaseAllModifiers();
                break;

            case R.id.key_f6:
                getKeyboardMapper().processKey(117);
                releaseAllModifiers();
                break;

            case R.id.key_f7:
                getKeyboardMapper().processKey(118);
                releaseAllModifiers();
                break;

            case R.id.key_f8:
                getKeyboardMapper().processKey(119);
                releaseAllModifiers();
                break;

            case R.id.key_f9:
                getKeyboardMapper().processKey(120);
                releaseAllModifiers();
                break;

            case R.id.key_f10:
                getKeyboardMapper().processKey(121);
                releaseAllModifiers();
                break;

            case R.id.key_f11:
                getKeyboardMapper().processKey(122);
                releaseAllModifiers();
                break;

            case R.id.key_f12:
                getKeyboardMapper().processKey(123);
                releaseAllModifiers();
                break;

            case R.id.key_left:
                getKeyboardMapper().processKey(37);
                releaseAllModifiers();
                break;

            case R.id.key_right:
                getKeyboardMapper().processKey(39);
                releaseAllModifiers();
                break;

            case R.id.key_up:
                getKeyboardMapper().processKey(38);
                releaseAllModifiers();
                break;

            case R.id.key_menu:
                getKeyboardMapper().processKey(93);
                releaseAllModifiers();
                break;

            case R.id.key_pgup:
                getKeyboardMapper().processKey(33);
                releaseAllModifiers();
                break;

            case R.id.key_pgdn:
                getKeyboardMapper().processKey(34);
                releaseAllModifiers();
                break;

            case R.id.key_home:
                getKeyboardMapper().processKey(36);
                releaseAllModifiers();
                break;


            case R.id.key_end:
                getKeyboardMapper().processKey(35);
                releaseAllModifiers();
                break;

            case R.id.menu_mousepad:
                // Shows or hides the pointer and borders, whichever is the opposite of the
                // pointer's current visibility. Unlike the options menu path, it does not update
                // the mousepad check mark.
                if (SESSION.SCREEN.USE_POINTER)
                    toggleBorders(_pointer.getVisibility() != View.VISIBLE);
                break;

            case R.id.menu_close_session:
                // Passing true shows a confirmation dialog before anything closes.
                disconnect(true);
                break;

            case R.id.menu_keyboard:
                showHideKeyboard();
                break;
        }
    }

    /**
     * Registers this activity as the click listener for every extra-row key and menu view, so all
     * taps land in onClick.
     */
    private void setClickBtnKeyboard()
    {
        btnAlt.setOnClickListener(this);
        btnCtrl.setOnClickListener(this);
        btnEsc.setOnClickListener(this);
        btnShift.setOnClickListener(this);
        btnWin.setOnClickListener(this);
        btnUp.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnCtx.setOnClickListener(this);
        btnPgUp.setOnClickListener(this);
        btnPgDn.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnEnd.setOnClickListener(this);

        btnF1.setOnClickListener(this);
        btnF2.setOnClickListener(this);
        btnF3.setOnClickListener(this);
        btnF4.setOnClickListener(this);
        btnF5.setOnClickListener(this);
        btnF6.setOnClickListener(this);
        btnF7.setOnClickListener(this);
        btnF8.setOnClickListener(this);
        btnF9.setOnClickListener(this);
        btnF10.setOnClickListener(this);
        btnF11.setOnClickListener(this);
        btnF12.setOnClickListener(this);


        menuTouchPad.setOnClickListener(this);
        menuKeyboard.setOnClickListener(this);
        menuEndSession.setOnClickListener(this);
    }

    /**
     * Skips the mapper when nothing is held. Otherwise it asks the mapper to release exactly the
     * held bits, clears the mask and restores the button colors.
     */
    private void releaseAllModifiers()
    {
        if (mods != 0)
        {
            getKeyboardMapper().releaseModifiers(mods);
            mods = 0;
            setColorMods();
        }
    }

    /**
     * Each bit is checked on its own, so mods 5, for example, colors Alt and Shift green and
     * resets Ctrl and Win to the default drawable.
     */
    private void setColorMods()
    {
        if ((mods & 0x0001) == 0x0001)
            btnAlt.setBackgroundColor(Color.GREEN);
        else
            btnAlt.setBackgroundResource(R.drawable.button_bkg);

        if ((mods & 0x0002) == 0x0002)
            btnCtrl.setBackgroundColor(Color.GREEN);
        else
            btnCtrl.setBackgroundResource(R.drawable.button_bkg);

        if ((mods & 4) == 4)
            btnShift.setBackgroundColor(Color.GREEN);
        else
            btnShift.setBackgroundResource(R.drawable.button_bkg);

        if ((mods & 8) == 8)
            btnWin.setBackgroundColor(Color.GREEN);
        else
            btnWin.setBackgroundResource(R.drawable.button_bkg);
    }

    /**
     * Factories called once from onCreate, the session view before the mapper.
     */
    protected abstract SessionView createSessionView();
    protected abstract KeyboardMapper createKeyboardMapper();

    @Override
    public void switchKeyboard(int mode) {
        _keyboardType = mode;

        fwEditText.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
            // Do something for pie and above versions
            _imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else{
            // do something for phones running an SDK before pie
            fwEditText.requestFocus();
            _imm.showSoftInput(fwEditText, InputMethodManager.SHOW_FORCED);
        }

        if (keyboard != null)
            keyboard.setChecked(true);
    }

    /**
     * Expects the RelativeLayout params set in onCreate. At density 2.0 the shown margins are 34
     * pixels top and left and 218 pixels bottom and right; hidden, all four are 0.
     */
    private void toggleBorders(boolean show) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sessionView.getView().getLayoutParams();
        lp.topMargin    = show ? LEFT_TOP_SIZE : 0;
        lp.leftMargin   = show ? LEFT_TOP_SIZE : 0;
        lp.bottomMargin = show ? RIGHT_BOTTOM_SIZE : 0;
        lp.rightMargin  = show ? RIGHT_BOTTOM_SIZE : 0;
        sessionView.getView().setLayoutParams(lp);
        _pointer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * TouchPointer wants to hide the window
     */
    @Override
    public void onTouchPointerClose()
    {
        // Resets the margins, hides the pointer and clears the mousepad check mark.
        toggleBorders(false);
        if (mousepad != null)
            mousepad.setChecked(false);
    }

    // the touchpad coords needs to be scaled.
    protected Point mapScreenCoordToSessionCoord(int x, int y)
    {
        // Adds the scroll offset to get a position in the scrolled content, divides by zoom to
        // reach session pixels and removes the top-left border. For example, x 100, scrollX 300,
        // zoom 2 and border 34 give 400 / 2 - 34 = 166.
        int cx = (int)((x + _scrollView.getScrollX()) / sessionView.getZoom()) - LEFT_TOP_SIZE;
        int cy = (int)((y + _scrollView.getScrollY()) / sessionView.getZoom()) - LEFT_TOP_SIZE;

        // Only the upper bound is clamped, to the size the subclass reports; results below zero
        // are returned as computed.
        cx = cx > getScreenWidth() ? getScreenWidth() : cx;
        cy = cy > getScreenHeight() ? getScreenHeight() : cy;

        return new Point(cx, cy);
    }

    protected abstract int getScreenHeight();
    protected abstract int getScreenWidth();

    @Override
    protected void onDestroy() {
        // false skips the confirmation and goes straight to closeSession and finish.
        disconnect(false);

        if (SESSION.SCANNER.USE)
            SESSION.SCANNER.stop();

        // Removed before super.onDestroy so later clipboard changes no longer reach this activity.
        if (mClipboardManager != null)
            mClipboardManager.removeClipboardboardChangedListener(this);

        super.onDestroy();
    }

    /**
     * Sets the requested orientation and shows the connecting dialog
     */
    @SuppressLint("InlinedApi")
    protected void connect()
    {
        // Starts from the current orientation. ROTATION 0 forces landscape, 1 forces portrait and
        // any other value keeps the current one.
        int orientation = getDeviceOrientation();
        switch (SESSION.SCREEN.ROTATION)
        {
            case 0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }

        // A new orientation is requested only when it differs from the current one.
        if (getDeviceOrientation() != orientation)
        {
            Log.d("RSRDP", "Request new orientation " + orientation );
            setRequestedOrientation(orientation);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // The dialog is built once. If one is already kept but hidden, the check below just shows
        // it again.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(SESSION.NAME);
            progressDialog.setMessage(getResources().getText(R.string.connecting));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs the cancelConnection hook before the activity finishes.
                    cancelConnection();
                    finish();
                }
            });

            // Back and outside taps cannot dismiss it, so the cancel button is the only way to
            // leave it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Empty in this class; called from the progress dialog's cancel button before finish.
     */
    protected void cancelConnection()
    {
    }

    /**
     * Shows the same connecting dialog as connect without changing orientation.
     */
    protected void showDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(SESSION.NAME);
            progressDialog.setMessage(getResources().getText(R.string.connecting));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelConnection();
                    finish();
                }
            });

            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void dismissProgress()
    {
        // Does nothing when no dialog exists, so it can be called more than once.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected KeyboardMapper getKeyboardMapper()
    {
        return keyboardMapper;
    }

    protected ScrollView2D getScrollView()
    {
        return _scrollView;
    }

    /**
     * Finishes by default. disconnect calls it before its own finish, so an override runs its
     * teardown first.
     */
    protected void closeSession()
    {
        finish();
    }

    protected int getDeviceOrientation()
    {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        // Rotation 0 or 180 degrees reads as portrait and 90 or 270 as landscape.
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onBackPressed() {
        // Routes back through the confirmation dialog instead of finishing at once.
        disconnect(true);
    }

    @Override
	public void finish()
    {
        // Hides the soft input first when either keyboard mode is open; the mode is reset to 0 in
        // every case.
        if (_keyboardType != 0) {
            View view = findViewById(android.R.id.content);
            _imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        _keyboardType = 0;
        super.finish();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items are added only for enabled features. Ids 1000 to 1002 match the cases in
        // onOptionsItemSelected.
        if (SESSION.SCREEN.USE_POINTER)
        {
            mousepad = menu.add(0,
                    1000,
                    0,
                    getString(R.string.mousepad));

            mousepad.setCheckable(true);
        }

        if (SESSION.SCREEN.USE_KEYBOARD)
        {
            keyboard = menu.add(0, 1001, 0, getString(R.string.keyboard));
            keyboard.setCheckable(true);
        }

        menu.add(0, 1002, 0, getString(R.string.close));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        	case 1000:
                // Reachable only when the mousepad item was added, so _pointer exists. The check
                // mark is then set from the pointer's real visibility after the toggle.
                toggleBorders(_pointer.getVisibility() != View.VISIBLE);
                mousepad.setChecked(_pointer.getVisibility() == View.VISIBLE);
                break;
            case 1001:
                showHideKeyboard();
                break;
            case 1002:
                disconnect(true);
                break;
        }
        return true;
    }

    private void showHideKeyboard()
    {
        // Does nothing without the keyboard setting. Otherwise it opens mode 1 when no keyboard is
        // open, and for mode 1 or 2 hides the soft input, resets the mode and clears the check
        // mark.
        if (! SESSION.SCREEN.USE_KEYBOARD)
            return;

        if (_keyboardType == 0)
        {
            switchKeyboard(1);
        }
        else {
            View view = findViewById(android.R.id.content);
            if (view != null)
                _imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            _keyboardType = 0;

            if (keyboard != null)
                keyboard.setChecked(false);
        }
    }

    protected void disconnect(boolean askMenu)
    {
        // The dialog has only an OK button, which calls back with false. Dismissing the dialog any
        // other way leaves the session running.
        if (askMenu)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.close_request);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect(false);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return;
        }

        // closeSession runs before finish so a subclass can tear down the connection first.
        closeSession();
        finish();
    }


    @Override
    public KeyEvent translationKey(KeyEvent event)
    {
        // The mapper's remapped event replaces the original for the rest of dispatchKeyEvent.
        return getKeyboardMapper().remapProcessKey(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        event = translationKey(event);

        // Session settings see the event first; a true result consumes it before any other
        // handling.
        if (getSessionSettings().processKey(event))
            return true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // A press sends a key-down and a key-up: it acts once
            if (event.getAction() == KeyEvent.ACTION_UP)
                onBackPressed();
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the options menu on key-down only when the device model string is
            // "DT50". Elsewhere it returns false so the system handles the key.
            if (Build.MODEL.equals("DT50")) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    openOptionsMenu();
                return true;
            }
            else {
                return false;
            }
        }
        // Any action other than ACTION_UP counts as pressed.
        boolean down = event.getAction() != KeyEvent.ACTION_UP;

        // Escape and the D-pad go through processVirtualKey, pressed and released. Every other
        // key-down is consumed and goes through the Android key mapping.
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_ESCAPE:
                // Sends the same 27 that the on-screen Esc button passes to processKey. The D-pad
                // cases use their own fixed codes, each with the down flag.
                processVirtualKey(27, down);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                processVirtualKey(296, down);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                processVirtualKey(294, down);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                processVirtualKey(293, down);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                processVirtualKey(295, down);
                break;
            default:
                // Ignore actions UP
                if (!down)
                    return false;
                // mods is left unchanged here, so held modifiers are pressed again with every
                // following key until an extra-row key or a modifier tap clears them.
                getKeyboardMapper().pressModifiers(mods);
                keyboardMapper.processAndroidKeyEvent(event);
                break;
        }
        return true;
    }

    @Override
    public void modifiersChanged()
    {
    }

	@Override
	public void onTouchPointerToggleKeyboard() {
        // Toggles the plain soft keyboard, but only when the keyboard setting is on.
        if (! SESSION.SCREEN.USE_KEYBOARD)
            return;

        showHideKeyboard();
	}

	@Override
	public void onTouchPointerToggleExtKeyboard() {
        if (! SESSION.SCREEN.USE_KEYBOARD)
            return;

        // When mode 2 is open this closes it. From mode 0 or 1 it switches to mode 2.
        if (_keyboardType == 2)
	        showHideKeyboard();
	    else
            switchKeyboard(2);
	}

    // Shows the extra key row above the soft keyboard and shrinks the view port while the soft keyboard is open
    public void addKeyboardVisibilityListener()
    {
        final View rootLayout = findViewById(android.R.id.content);

        // Runs on every global layout pass of the content view, including the ones its own
        // layout-param changes trigger.
        rootLayout.getViewTreeObserver()
            .addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            Rect r = new Rect();
                            rootLayout.getWindowVisibleDisplayFrame(r);

                            int screenHeight = rootLayout.getRootView().getHeight();

                            // The gap between the bottom of the visible frame and the root view's
                            // height is taken as the soft keyboard's height.
                            int keypadHeight = screenHeight - r.bottom;

                            boolean visible = true;
                            int height = 0;

                            // Gaps under 15% count as no keyboard. On a 2000-pixel screen the
                            // threshold is 300, so a frame bottom of 1850 gives 150 (hidden) and
                            // 1400 gives 600 (shown).
                            if (keypadHeight < screenHeight * 0.15)
                            {
                                // A shown soft keyboard closed by itself leaves no keyboard open
                                if (keyboard_view != null && keyboard_view.getVisibility() == View.VISIBLE)
                                    _keyboardType = 0;
                                if (keyboard != null)
                                    keyboard.setChecked(false);

                                if (keyboard_view != null)
                                    keyboard_view.setVisibility(View.GONE);
                                visible = false;
                            }
                            else if (keyboard_view != null)
                            {
                                keyboard_view.setVisibility(View.VISIBLE);
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)keyboard_view.getLayoutParams();
                                int margin = params.bottomMargin;
                                // Lifts the extra key row by the keyboard height so it sits
                                // directly on top of the soft keyboard.
                                params.bottomMargin = keypadHeight;
                                height = keyboard_view.getHeight();
                                // Set only on a change: each set asks for another layout pass
                                if (margin != keypadHeight)
                                    keyboard_view.setLayoutParams(params);
                            }

                            ViewGroup.LayoutParams lp = _viewPort.getLayoutParams();
                            // For example, 2000 - 600 - a 120-pixel row leaves a 1280-pixel view
                            // port. When the keyboard is hidden the row height counts as 0.
                            int viewPortHeight = screenHeight - keypadHeight - height;
                            // Changed only when different, for the same reason as the row margin:
                            // each set requests another layout pass.
                            if (lp.height != viewPortHeight)
                            {
                                lp.height = viewPortHeight;
                                _viewPort.setLayoutParams(lp);
                            }

                            // The session view is told the keyboard state on every pass, not only
                            // when it changes.
                            getSessionView().onKeyboardShown(visible);
                        }
                    });
    }

    @Override
    public void onKey(int keyCode) {
    }



    @Override
    public int OnVerifiyCertificate(String commonName, String subject,
                                    String issuer, String fingerprint, boolean hostMismatch) {
        // In this class the certificate check returns 0 without showing any prompt.
        return 0;
    }

    @Override
    public boolean OnAuthenticate(StringBuilder username,
                                  StringBuilder domain, StringBuilder password) {
        // Returns true with the username, domain and password builders left as they are, without
        // any prompt.
        return true;
    }

}
