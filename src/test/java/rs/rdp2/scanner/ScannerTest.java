/*
 * Opens RDP sessions from their cards with a barcode scanner set, and checks through Peer which
 * key and character events each scanner's codes become. scanning builds such a connection on
 * RDPSessionTest.connection, and scanner pulls the session's live scanner out of private fields.
 * UrovoScanner is fed by broadcasts, IDzorScanner by its manager's callback and trigger key, and a
 * Bluetooth scanner by the bonded device's RFCOMM socket. The last test covers the editor's
 * chooser of scanner addresses.
 */
package rs.rdp2.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.rdp2.Ui.field;
import static rs.rdp2.Ui.idle;
import static rs.rdp2.Ui.openFromCard;
import static rs.rdp2.Ui.peek;
import static rs.rdp2.Ui.tapPick;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.device.ScanManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.imscs.barcodemanager.BarcodeManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

import rs.rdp2.Peer;
import rs.rdp2.R;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.data.SessionSettings;
import rs.rdp2.ui.ConnectionEditor;
import rs.rdp2.ui.SessionScreen;
import rs.rdp2.ui.RDPSessionTest;
import rs.rdp2.ui.rdp.RDPSession;

/**
 * Job 13: each scanner types its codes into an RDP session on the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	private static final String DEVICE = "00:11:22:33:44:55";

	@Before
	public void allowBluetooth()
	{
		// Granted before each test so that Bluetooth calls made by the app and the tests are not
		// refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	private static RDPSessionSettings scanning(Peer peer, String scanner, boolean useCr)
	{
		RDPSessionSettings rdp = RDPSessionTest.connection(peer.port());
		rdp.SCANNER.USE = true;
		rdp.SCANNER.ADDRESS = scanner;
		rdp.SCANNER.USE_CR = useCr;
		return rdp;
	}

	private static AbstractScanner scanner(RDPSession session)
	{
		SessionSettings settings = (SessionSettings) peek(session, SessionScreen.class, "SESSION");
		// The scanner sits in the private _scanner of the scanner settings, reached through the
		// settings the screen keeps in SESSION.
		return (AbstractScanner) peek(settings.SCANNER, SessionSettings.ScannerSettings.class, "_scanner");
	}

	@Test
	public void urovoCodeIsTypedBetweenPrefixAndSuffixUntilTheSessionCloses() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSessionSettings rdp = scanning(peer, SessionSettings.UROVO_SCANNER, false);
			rdp.SCANNER.PREFIX = "[ctrl]{ab}\\[[delay:10]";
			rdp.SCANNER.SUFFIX = "[TAB][f5]";
			// the device types codes into the focused field until the session switches it
			new ScanManager().switchOutputMode(1);
			// Opening the session is expected to set output mode 0, and destroying it restores the
			// earlier mode 1.
			ActivityController<RDPSession> session = openFromCard(rdp);
			assertEquals(0, new ScanManager().getOutputMode());

			// Length 2 keeps only the first two bytes, so "12" is typed and the 3 is dropped.
			Intent decoded = new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", "123".getBytes(StandardCharsets.US_ASCII)).putExtra("length", 2);
			session.get().sendBroadcast(decoded);
			// The prefix is expected as Ctrl held around a and b, then the escaped bracket typed
			// as '[' with the delay token giving no event, then the code, then the suffix tokens
			// pressed as keys.
			peer.expect("KEY 162 DOWN", "KEY 65 DOWN", "KEY 65 UP", "KEY 66 DOWN", "KEY 66 UP", "KEY 162 UP", "UNICODE 91", "UNICODE 49", "UNICODE 50",
					"KEY 9 DOWN", "KEY 9 UP", "KEY 116 DOWN", "KEY 116 UP");

			session.destroy();
			assertEquals(1, new ScanManager().getOutputMode());
			// No UrovoScanner receiver may stay registered once the session is destroyed.
			for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				assertFalse(receiver.broadcastReceiver instanceof UrovoScanner);
		}
	}

	@Test
	public void lfTokenTypesALineFeed() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSessionSettings rdp = scanning(peer, SessionSettings.UROVO_SCANNER, false);
			rdp.SCANNER.SUFFIX = "[lf].";
			ActivityController<RDPSession> session = openFromCard(rdp);
			session.get().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", new byte[] { '1' }).putExtra("length", 1));
			// [lf] is expected as key 13 pressed and released, and the "." after it as a
			// character.
			peer.expect("UNICODE 49", "KEY 13 DOWN", "KEY 13 UP", "UNICODE 46");
		}
	}

	@Test
	public void idzorTriggerScansAndTheResultIsTyped() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = (RDPSession) openFromCard(scanning(peer, SessionSettings.IDZOR_SCANNER, false)).get();
			IDzorScanner scanner = (IDzorScanner) scanner(session);
			Object engine = peek(scanner, IDzorScanner.class, "_manager");

			// Trigger key code 300 is expected to be consumed on press and to set the manager's
			// scanning flag, with its release clearing the flag.
			assertTrue(session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 300)));
			assertTrue((boolean) peek(engine, BarcodeManager.class, "scanning"));
			BarcodeManager.ScanResult result = new BarcodeManager.ScanResult();
			result.result = "77";
			// The result is handed over as the manager's callback would, and with no suffix set it
			// is typed followed by key 13.
			scanner.scanResult(true, result);
			peer.expect("UNICODE 55", "UNICODE 55", "KEY 13 DOWN", "KEY 13 UP");
			assertTrue(session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 300)));
			assertFalse((boolean) peek(engine, BarcodeManager.class, "scanning"));
		}
	}

	@Test
	@Config(shadows = RDPSessionTest.AsciiKeyMap.class)
	public void cyrillicCodeIsTypedKeyByKey() throws Exception
	{
		try (Peer peer = new Peer())
		{
			RDPSession session = (RDPSession) openFromCard(scanning(peer, SessionSettings.IDZOR_SCANNER, false)).get();
			BarcodeManager.ScanResult result = new BarcodeManager.ScanResult();
			// \u0416 and \u0431 go as the keys at their places on a Latin layout, ; with Shift and ,
			result.result = "\u0416\u0431a.";
			((IDzorScanner) scanner(session)).scanResult(true, result);
			// AsciiKeyMap makes the key maps refuse the two non-ASCII letters, so they arrive as
			// ':' and ',' while 'a' and '.' go as they are.
			peer.expect("UNICODE 58", "UNICODE 44", "UNICODE 97", "UNICODE 46", "KEY 13 DOWN", "KEY 13 UP");
		}
	}

	/**
	 * Where the bonded device's bytes come in: its RFCOMM socket.
	 */
	private static OutputStream bluetooth(Peer peer, boolean useCr) throws Exception
	{
		// The scanner address is the device name, a newline and its hardware address, the same
		// form the chooser lists.
		openFromCard(scanning(peer, "Scanner\n" + DEVICE, useCr));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Bytes written to the feeder arrive on the socket's input stream as if sent by the
		// device.
		return shadowOf(socket).getInputStreamFeeder();
	}

	@Test
	public void bluetoothCodeEndsAtCrWithUseCr() throws Exception
	{
		try (Peer peer = new Peer())
		{
			OutputStream bytes = bluetooth(peer, true);
			bytes.write("45".getBytes(StandardCharsets.US_ASCII));
			// With USE_CR the pause does not split the code: digits gather until the CR, so "456"
			// is typed as one code.
			SystemClock.sleep(200);
			bytes.write("6\r".getBytes(StandardCharsets.US_ASCII));
			peer.expect("UNICODE 52", "UNICODE 53", "UNICODE 54", "KEY 13 DOWN", "KEY 13 UP");
			// a code ending in CR and LF, and the start of the next one
			bytes.write("7\r\n8".getBytes(StandardCharsets.US_ASCII));
			peer.expect("UNICODE 55", "KEY 13 DOWN", "KEY 13 UP");
			bytes.write("\r".getBytes(StandardCharsets.US_ASCII));
			peer.expect("UNICODE 56", "KEY 13 DOWN", "KEY 13 UP");
		}
	}

	@Test
	public void bluetoothCodeIsEachReadWithoutUseCr() throws Exception
	{
		try (Peer peer = new Peer())
		{
			OutputStream bytes = bluetooth(peer, false);
			// Without USE_CR each read is one code: CR and LF are not typed, and each code gets
			// one key 13, even "9" sent with no line end.
			bytes.write("8\r\n".getBytes(StandardCharsets.US_ASCII));
			peer.expect("UNICODE 56", "KEY 13 DOWN", "KEY 13 UP");
			bytes.write("9".getBytes(StandardCharsets.US_ASCII));
			peer.expect("UNICODE 57", "KEY 13 DOWN", "KEY 13 UP");
		}
	}

	@Test
	public void chooserListsScannersAndBondedDevices() throws Exception
	{
		BluetoothDevice first = ShadowBluetoothDevice.newInstance(DEVICE);
		shadowOf(first).setName("Scanner");
		BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(second).setName("Printer");
		// Set.of has no fixed order, so the bonded entries are checked by membership, not
		// position.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(first, second));

		ConnectionEditor editor = Robolectric.buildActivity(ConnectionEditor.class).setup().get();
		idle();
		EditText address = (EditText) field(editor.findViewById(R.id.v_content), editor.getString(R.string.barcode), editor.getString(R.string.scanner_address));
		tapPick(address);

		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = chooser.getListView().getAdapter();
		// The two built-in scanner entries come first, then the two bonded devices.
		assertEquals(4, entries.getCount());
		assertEquals(SessionSettings.UROVO_SCANNER, entries.getItem(0));
		assertEquals(SessionSettings.IDZOR_SCANNER, entries.getItem(1));
		assertTrue(Set.of("Scanner\n" + DEVICE, "Printer\n66:77:88:99:AA:BB").contains(entries.getItem(2)));
		String chosen = (String) entries.getItem(2);
		shadowOf(chooser).clickOnItem(2);
		// Choosing an entry writes it into the address field, and saving carries it into the
		// result's SCANNER.ADDRESS.
		assertEquals(chosen, address.getText().toString());

		editor.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		SessionSettings saved = shadowOf(editor).getResultIntent().getParcelableExtra(ConnectionEditor.CONNECTION_TAG);
		assertEquals(chosen, saved.SCANNER.ADDRESS);
	}
}
