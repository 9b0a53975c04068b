/*
 * Opens RDP sessions from their cards against a Peer on the loopback address, and checks the text
 * lines the session's engine writes. Those lines cover keys, taps, the touch pointer, the
 * clipboard and a script, and further tests cover retry, cancel and close. connection builds
 * settings that other test classes reuse, and connected waits until the progress dialog is gone
 * before a test sends anything. Private fields such as _bitmap, _tries and _session are read with
 * Ui.peek where the effect stays inside the screen.
 */
package rs.rdp2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.rdp2.Ui.idle;
import static rs.rdp2.Ui.openFromCard;
import static rs.rdp2.Ui.peek;
import static rs.rdp2.Ui.press;
import static rs.rdp2.Ui.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.freerdp.freerdpcore.services.SessionState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyCharacterMap;

import rs.rdp2.Globals;
import rs.rdp2.Main;
import rs.rdp2.Peer;
import rs.rdp2.R;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.ui.rdp.RDPSession;

/**
 * Jobs 11 and 15: an RDP session on the engine stand-in, a local listener standing for the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RDPSessionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static RDPSessionSettings connection(int port)
	{
		RDPSessionSettings rdp = new RDPSessionSettings("Desktop");
		rdp.ADDRESS = "127.0.0.1";
		rdp.PORT = port;
		// With these settings the session screen is expected to be 480 by 640, as the first test
		// checks.
		rdp.SCREEN().RESOLUTION = 3;
		rdp.AUTH.USERNAME = "ivan";
		return rdp;
	}

	static RDPSession connected(RDPSessionSettings rdp) throws InterruptedException
	{
		RDPSession session = (RDPSession) openFromCard(rdp).get();
		// The progress dialog field is cleared once connecting ends; waitFor allows up to 500
		// rounds of idle and 20 ms.
		waitFor("progress closed", () -> peek(session, SessionScreen.class, "progressDialog") == null);
		idle();
		return session;
	}

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void opensFromItsCardAndSendsKeysAndTaps() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = connected(connection(peer.port()));
			View screen = ((ViewGroup) session.findViewById(R.id.v_session_holder)).getChildAt(0);
			assertEquals(480, screen.getWidth());
			assertEquals(640, screen.getHeight());
			Bitmap bitmap = (Bitmap) peek(session, RDPSession.class, "_bitmap");
			// The pixel at 479 and 639 is the bitmap's last one, so checking it shows the bitmap
			// covers the whole screen.
			assertEquals(0xFF3060A0, bitmap.getPixel(479, 639));

			press(session, KeyEvent.KEYCODE_A);
			press(session, KeyEvent.KEYCODE_DPAD_LEFT);
			// A letter key goes as its character, 'a' as 97, while a D-pad key goes as a key code,
			// and the on-screen arrows send codes of their own.
			peer.expect("UNICODE 97", "KEY 293 DOWN", "KEY 293 UP");
			session.findViewById(R.id.key_left).performClick();
			session.findViewById(R.id.key_right).performClick();
			peer.expect("KEY 37 DOWN", "KEY 37 UP", "KEY 39 DOWN", "KEY 39 UP");
			session.findViewById(R.id.key_ctrl).performClick();
			press(session, KeyEvent.KEYCODE_C);
			session.findViewById(R.id.key_f4).performClick();
			// The on-screen Ctrl stays held through the C key and the F4 button, and is released
			// only after the on-screen F4.
			peer.expect("KEY 162 DOWN", "KEY 67 DOWN", "KEY 67 UP", "KEY 115 DOWN", "KEY 115 UP", "KEY 162 UP");

			touch(screen, MotionEvent.ACTION_DOWN, 10, 20);
			touch(screen, MotionEvent.ACTION_UP, 10, 20);
			// A tap is expected as two cursor lines at the touch point, down and then up, each
			// with its own flags.
			peer.expect("CURSOR 10 20 36864", "CURSOR 10 20 4096");
		}
	}

	/**
	 * A device's key maps, which can type no text with a letter beyond ASCII: its keys are built by
	 * hand.
	 */
	@Implements(KeyCharacterMap.class)
	public static class AsciiKeyMap extends ShadowKeyCharacterMap
	{
		/**
		 * Any character above 127 makes the whole lookup return null, so the app must build those
		 * keys itself; other text goes to the default shadow.
		 */
		@Implementation
		protected static KeyEvent[] nativeGetEvents(long ptr, char[] chars)
		{
			for (char c : chars)
				if (c > 127)
					return null;
			return ShadowKeyCharacterMap.nativeGetEvents(ptr, chars);
		}
	}

	@Test
	@Config(shadows = AsciiKeyMap.class)
	public void scenarioTypesIntoTheSession() throws Exception
	{
		File script = tmp.newFile("login.bsh");
		Files.write(script.toPath(), "session.sendString(\"ok\");\nsession.sendString((char) 1046 + \"a.\");\nsession.sendKey(13, 2);\n"
				.getBytes(StandardCharsets.UTF_8));
		try (Peer peer = new Peer())
		{
			RDPSessionSettings rdp = connection(peer.port());
			rdp.ADVANCED.SCRIPT = script.getAbsolutePath();
			connected(rdp);
			// The character 1046 is expected to give no event here, and modifier 2 wraps key 13 in
			// the same 162 events that the on-screen Ctrl sends.
			peer.expect("UNICODE 111", "UNICODE 107", "UNICODE 97", "UNICODE 46", "KEY 162 DOWN", "KEY 13 DOWN", "KEY 13 UP", "KEY 162 UP");
		}
	}

	private static int freePort() throws Exception
	{
		// Binding port 0 and then closing the socket gives a port with nothing listening, so every
		// connection attempt fails.
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	@Test
	public void nothingListeningTriesThenEnds() throws Exception
	{
		RDPSessionSettings rdp = connection(freePort());
		rdp.ADVANCED.TRY_CONNECTION = 3;
		RDPSession session = (RDPSession) openFromCard(rdp).get();
		waitFor("screen ended", session::isFinishing);
		// With TRY_CONNECTION 3 the screen finishes after exactly three tries.
		assertEquals(3, peek(session, RDPSession.class, "_tries"));
	}

	@Test
	public void cancelEndsTheTries() throws Exception
	{
		RDPSessionSettings rdp = connection(freePort());
		// A large try count keeps the retries going, so the cancel comes first.
		rdp.ADVANCED.TRY_CONNECTION = 1000;
		RDPSession session = (RDPSession) openFromCard(rdp).get();
		long instance = ((SessionState) peek(session, RDPSession.class, "_session")).getInstance();
		((ProgressDialog) peek(session, SessionScreen.class, "progressDialog")).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(session.isFinishing());
		// Cancel removes the session from Globals, and _tries staying the same after 200 ms shows
		// no further try runs.
		assertNull(Globals.getInstance().getSession(instance));
		int tries = (int) peek(session, RDPSession.class, "_tries");
		Thread.sleep(200);
		idle();
		assertEquals(tries, peek(session, RDPSession.class, "_tries"));
	}

	@Test
	public void endedSessionLeavesItsScreenOnTheCard() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = connected(connection(peer.port()));
			long instance = ((SessionState) peek(session, RDPSession.class, "_session")).getInstance();
			// Menu item 1002 and the confirm dialog's positive button close the session, and the
			// peer then sees EOF.
			shadowOf(session).clickMenuItem(1002);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(session.isFinishing());
			peer.expect("EOF");
			assertNull(Globals.getInstance().getSession(instance));
		}
		Globals.getInstance().settings().load();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		ImageView thumbnail = ((ListView) main.findViewById(R.id.v_connections)).getChildAt(0).findViewById(R.id.iv_snapshot);
		Bitmap shot = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		// The card's snapshot is a quarter of the 480 by 640 screen on each side, 120 by 160.
		assertEquals(120, shot.getWidth());
		assertEquals(160, shot.getHeight());
	}

	@Test
	public void backSendsAltF4WhenSetSo() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSessionSettings rdp = connection(peer.port());
			rdp.ADVANCED.BACK_ACTION = 2;
			press(connected(rdp), KeyEvent.KEYCODE_BACK);
			// BACK_ACTION 2 makes Back send F4, 115 as from the F4 button, wrapped in key 164.
			peer.expect("KEY 164 DOWN", "KEY 115 DOWN", "KEY 115 UP", "KEY 164 UP");
		}
	}

	@Test
	public void clipboardGoesBothWays() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = connected(connection(peer.port()));
			ClipboardManager clipboard = (ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, "local"));
			// A local clipboard change goes out as a CLIPBOARD line, a CLIPBOARD line coming in
			// sets the local clipboard, and keys still go through afterwards.
			peer.expect("CLIPBOARD local");

			peer.send("CLIPBOARD remote");
			waitFor("remote clipboard", () -> "remote".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
			press(session, KeyEvent.KEYCODE_B);
			peer.expect("UNICODE 98");
		}
	}

	@Test
	public void touchPointerMovesAndClicksAtItsTip() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = connected(connection(peer.port()));
			shadowOf(session).clickMenuItem(1000);
			idle();
			TouchPointerView pointer = (TouchPointerView) peek(session, SessionScreen.class, "_pointer");
			assertEquals(View.VISIBLE, pointer.getVisibility());
			int border = (int) peek(session, SessionScreen.class, "LEFT_TOP_SIZE");
			// area is 32 dp in pixels; the second tap lands that far to the right of where the
			// drag ended.
			float x = pointer.getWidth() / 2f, y = pointer.getHeight() / 2f, area = 32 * session.getResources().getDisplayMetrics().density;

			touch(pointer, MotionEvent.ACTION_DOWN, x + 1, y + 1);
			touch(pointer, MotionEvent.ACTION_MOVE, x + 41, y + 31);
			touch(pointer, MotionEvent.ACTION_UP, x + 41, y + 31);
			// The touch moved from +1,+1 to +41,+31, that is by 40 and 30, so the tip is the
			// centre moved by that much, less the border LEFT_TOP_SIZE on each axis.
			int tipX = (int) (x + 40) - border, tipY = (int) (y + 30) - border;
			peer.expect("CURSOR " + tipX + " " + tipY + " 2048");

			touch(pointer, MotionEvent.ACTION_DOWN, x + 41 + area, y + 31);
			touch(pointer, MotionEvent.ACTION_UP, x + 41 + area, y + 31);
			// The tap leaves the tip where it was and is expected as two cursor lines there, down
			// and then up.
			peer.expect("CURSOR " + tipX + " " + tipY + " 40960", "CURSOR " + tipX + " " + tipY + " 8192");
		}
	}
}
