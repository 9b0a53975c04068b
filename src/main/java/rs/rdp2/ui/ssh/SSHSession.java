/*
 * Runs an SSH terminal session inside the shared session screen. onCreate builds a handler on the
 * main looper and calls connect. connect creates the connection, registers this activity as its
 * monitor and starts a background thread running SSH_OPENER. That thread connects with this class
 * as host key verifier, authenticates, opens a session and posts SSHSessionSetup to the main
 * thread, where the view starts the shell. A lost connection or a failed connect or login finishes
 * the activity, and closeSession shuts down the view before the connection.
 */
package rs.rdp2.ui.ssh;

import android.os.Bundle;
import android.os.Handler;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.File;
import java.io.IOException;

import rs.rdp2.data.KeyboardMapper;
import rs.rdp2.data.SSHSettings;
import rs.rdp2.ui.SessionScreen;
import rs.rdp2.ui.SessionView;

/**
 * Wrapper class around a SSH Session
 */
public class SSHSession extends SessionScreen implements ConnectionMonitor, ServerHostKeyVerifier {
    /**
     * Bound to the main looper; the opener thread uses it to run view setup on the UI thread.
     */
    private Handler _h;
    private Connection SSH;
    private ConnectionInfo CONNECTION;

    /**
     * Carries the opened session across threads so that view setup runs on the main thread with
     * it.
     */
    private class SSHSessionSetup implements Runnable {
        private Session _s;

        public SSHSessionSetup(Session s) {
            _s = s;
        }

        @Override
        public void run() {
            getSessionView().setup(getSessionSettings().screen(), _s);
        }
    }

    /**
     * Runs on its own thread because connecting and authenticating block on the network.
     */
    private Runnable SSH_OPENER = new Runnable() {
        @Override
        public void run() {
            try {
                // Passing this as verifier makes verifyServerHostKey decide, during the key
                // exchange, whether the connection goes on.
                CONNECTION = SSH.connect(SSHSession.this);

                if (CONNECTION != null) {
                    boolean success = false;

                    // Password authentication is only used when no key file is configured
                    if((getSessionSettings().AUTH.KEYFILE == null || getSessionSettings().AUTH.KEYFILE.isEmpty())
                            && getSessionSettings().AUTH.USERNAME != null && !getSessionSettings().AUTH.USERNAME.isEmpty()) {
                        success = SSH.authenticateWithPassword(getSessionSettings().AUTH.USERNAME, getSessionSettings().AUTH.PASSWORD);
                    } else if (getSessionSettings().AUTH.KEYFILE != null && !getSessionSettings().AUTH.KEYFILE.isEmpty()) {
                        // The password is the key file's passphrase
                        success = SSH.authenticateWithPublicKey(getSessionSettings().AUTH.USERNAME, new File(getSessionSettings().AUTH.KEYFILE), getSessionSettings().AUTH.PASSWORD);
                    }

                    // A rejected login leaves success false and closes the screen. So does having
                    // no key file together with an empty user name.
                    if (success) {
                        // DO REST, THIS WILL ACTUALLY UPDATE THE UI (WE'RE NOT ON THE MAIN THREAD RIGHT NOW!)
                        _h.post(new SSHSessionSetup(SSH.openSession()));
                    } else {
                        finish();
                    }

                    // The progress indicator is dismissed after both outcomes, including after
                    // finish.
                    dismissProgress();
                }
            } catch (IOException e) {
                // Failures to connect, authenticate or open the session arrive here as IOException
                // and close the activity.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before connect, so it exists by the time the opener thread posts to it.
        _h = new Handler(getMainLooper());

        connect();
    }

    @Override
    public void processUnicodeKey(int unicode) {
    }

    @Override
    public void processVirtualKey(int keyCode, boolean down) {
        // Only key-down events are forwarded, and the view turns the code into a synthesized
        // key-down event.
        if(down)
            getSessionView().processKey(keyCode);
    }

    @Override
    protected KeyboardMapper createKeyboardMapper() {
        return new SSHKeyboardMapper(getSessionView());
    }

    @Override
    protected SessionView createSessionView() {
        return new SSHSessionView(this);
    }

    @Override
    protected SSHSettings getSessionSettings() {
        return (SSHSettings) super.getSessionSettings();
    }

    @Override
    protected SSHSessionView getSessionView() {
        return (SSHSessionView) super.getSessionView();
    }

    @Override
    protected void connect() {
        super.connect();

        // Each connect call builds a new Connection from the saved address and port.
        SSH = new Connection(getSessionSettings().ADDRESS, getSessionSettings().PORT);
        SSH.addConnectionMonitor(this);

        (new Thread(SSH_OPENER)).start();
    }

    @Override
    protected int getScreenWidth() {
        // Returns 0; the terminal view takes its size from the display metrics in setup.
        return 0;
    }

    @Override
    protected int getScreenHeight() {
        return 0;
    }

    @Override
    public void OnGraphicsUpdate(int x, int y, int w, int h) {

    }

    @Override
    public void OnGraphicsResize(int w, int h, int bpp) {

    }

    @Override
    public void OnRemoteClipboardChanged(String data) {

    }

    @Override
    public void OnSettingsChanged(int w, int h, int bpp) {

    }

    @Override
    public void onSessionViewMove(int x, int y) {

    }

    @Override
    public void onSessionViewScroll(boolean direction) {

    }

    @Override
    public void onSessionViewLeftTouch(int x, int y, boolean pressed) {

    }

    @Override
    public void onSessionViewRightTouch(int x, int y, boolean pressed) {

    }

    @Override
    public void onSessionViewBeginTouch() {
    }

    @Override
    public void onSessionViewEndTouch() {
    }

    @Override
    public void onTouchPointerLeftClick(int x, int y, boolean down) {

    }

    @Override
    public void onTouchPointerRightClick(int x, int y, boolean down) {

    }

    @Override
    public void onTouchPointerMove(int x, int y) {

    }

    @Override
    public void onTouchPointerScroll(boolean direction) {

    }

    @Override
    public void onTouchPointerResetScrollZoom() {

    }

    @Override
    public void connectionLost(Throwable reason) {
        // Called through the connection monitor when the link drops; it ends the activity.
        finish();
    }

    @Override
    public void onClipboardChanged(String newValue) {
    }

    @Override
    protected void closeSession() {
        // The view's reader thread is interrupted before the connection is closed. SSH is then
        // cleared, so a second call skips close.
        getSessionView().close();
        if (SSH != null)
            SSH.close();
        SSH = null;
    }

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
        // A host's first key is kept in known_hosts; a different key later is refused
        File knownHosts = new File(getFilesDir(), "known_hosts");
        // Non-default ports use the bracketed form: port 2222 gives "[host]:2222", while port 22
        // keeps the bare host name. An array is built because addHostkeyToFile takes a list of
        // host names.
        String[] host = {port == 22 ? hostname : "[" + hostname + "]:" + port};
        int result = new KnownHosts(knownHosts).verifyHostkey(host[0], serverHostKeyAlgorithm, serverHostKey);
        // A new key is appended and accepted, and a known matching key is accepted too. Only a
        // changed key returns false, which makes connect fail.
        if (result == KnownHosts.HOSTKEY_IS_NEW)
            KnownHosts.addHostkeyToFile(knownHosts, host, serverHostKeyAlgorithm, serverHostKey);
        return result != KnownHosts.HOSTKEY_HAS_CHANGED;
    }
}
