/*
 * Drives Main and ConnectionEditor the way a user does and checks both the connection cards and
 * what is stored. Each test starts from a fresh Main. The helpers add a connection through Main's
 * add button, fill the editor rows found by their labels, answer the save dialog, and hand the
 * editor's result back to Main by hand. Cards are read back as name|address|user strings, and most
 * tests reload the settings to show a change was stored, not only shown.
 */
package rs.rdp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.rdp2.Ui.field;
import static rs.rdp2.Ui.idle;
import static rs.rdp2.Ui.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import rs.rdp2.data.SessionSettings;
import rs.rdp2.ui.ConnectionEditor;
import rs.rdp2.ui.rdp.RDPSession;
import rs.rdp2.ui.ssh.SSHSession;

/**
 * Jobs 1 to 7: the connection list, the editor, delete, connect, the settings file, permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Main main;

	@Before
	public void start()
	{
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private String text(int id)
	{
		return main.getString(id);
	}

	private ListView list()
	{
		// Idling first lets posted adapter updates run, so the children reflect the latest change.
		idle();
		return main.findViewById(R.id.v_connections);
	}

	/**
	 * name | address | user of each card.
	 */
	private List<String> cards()
	{
		ListView list = list();
		List<String> cards = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View card = list.getChildAt(i);
			cards.add(((TextView) card.findViewById(R.id.lbl_label)).getText() + "|" + ((TextView) card.findViewById(R.id.lbl_server)).getText() + "|"
					+ ((TextView) card.findViewById(R.id.lbl_user)).getText());
		}
		return cards;
	}

	/**
	 * Opens the editor that Main started, for the test to fill.
	 */
	private ConnectionEditor editor(ShadowActivity.IntentForResult started)
	{
		// Main is expected to start the editor with request code 1000, for both add and edit.
		assertEquals(1000, started.requestCode);
		ConnectionEditor editor = Robolectric.buildActivity(ConnectionEditor.class, started.intent).setup().get();
		idle();
		return editor;
	}

	/**
	 * Back, then OK or Cancel in the "save?" dialog; the editor's result goes back to Main.
	 */
	private void close(ConnectionEditor editor, ShadowActivity.IntentForResult started, int button)
	{
		editor.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.save_settings), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
		assertTrue(editor.isFinishing());
		// Robolectric does not deliver the editor's result on its own, so its code and intent are
		// passed to Main here.
		shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private void add(int type, String name, String address, String user, String domain, int button)
	{
		main.findViewById(R.id.btn_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ConnectionEditor editor = editor(started);
		((Spinner) editor.findViewById(R.id.v_type)).setSelection(type);
		idle();
		ViewGroup content = editor.findViewById(R.id.v_content);
		type(content, name, text(R.string.name));
		type(content, address, text(R.string.address));
		// The user and domain rows sit inside the auth group, which field opens by tapping its
		// header.
		type(content, user, text(R.string.auth), text(R.string.username));
		if (domain != null)
			type(content, domain, text(R.string.auth), text(R.string.domain));
		close(editor, started, button);
	}

	private void longPress(int card, int item)
	{
		list().getChildAt(card).performLongClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem mi = menu.getMenu().findItem(item);
		// The popup's listener is called directly with the item, as a menu tap would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(mi);
	}

	@Test
	public void addedConnectionsShowAsCardsAndAreStored()
	{
		add(0, "Office", "office.example", "ivan", "CORP", AlertDialog.BUTTON_POSITIVE);
		add(2, "Router", "router.example", "root", null, AlertDialog.BUTTON_POSITIVE);
		// The negative button discards this edit, so two cards and two stored connections are
		// expected.
		add(0, "Dropped", "x.example", "x", null, AlertDialog.BUTTON_NEGATIVE);

		List<String> expected = List.of("Office|office.example|CORP\\ivan", "Router|router.example|");
		assertEquals(expected, cards());

		// A fresh RDPSettings loads from storage rather than using the list that Main holds.
		RDPSettings reloaded = new RDPSettings(RuntimeEnvironment.getApplication());
		reloaded.load();
		assertEquals(2, reloaded.CONNECTIONS.size());
		assertEquals("Office", reloaded.CONNECTIONS.get(0).NAME);
		assertEquals("rs.rdp2.data.SSHSettings", reloaded.CONNECTIONS.get(1).getClass().getName());
		// No port was typed for the SSH connection, so 22 is the default it keeps.
		assertEquals(22, reloaded.CONNECTIONS.get(1).PORT);
	}

	@Test
	public void editOpensWithItsTypeLockedAndUpdatesTheCard()
	{
		add(2, "Router", "router.example", "root", null, AlertDialog.BUTTON_POSITIVE);
		longPress(0, R.id.mi_edit);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ConnectionEditor editor = editor(started);

		Spinner type = editor.findViewById(R.id.v_type);
		assertEquals(2, type.getSelectedItemPosition());
		// An existing connection opens with its stored type selected and the spinner disabled, so
		// its type cannot change.
		assertFalse(type.isEnabled());
		ViewGroup content = editor.findViewById(R.id.v_content);
		// Exactly one row labelled Name is expected, so the editor does not build its rows twice
		// for an existing connection.
		int rows = 0;
		for (int i = 0; i < content.getChildCount(); i++)
			if (((TextView) ((ViewGroup) content.getChildAt(i)).getChildAt(0)).getText().toString().equals(text(R.string.name)))
				rows++;
		assertEquals(1, rows);
		assertEquals("Router", ((TextView) field(content, text(R.string.name))).getText().toString());

		type(content, "gateway.example", text(R.string.address));
		close(editor, started, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Router|gateway.example|"), cards());
		// Reloading and reading the cards again shows the edit was stored, not only shown on
		// screen.
		Globals.getInstance().settings().load();
		assertEquals(List.of("Router|gateway.example|"), cards());
	}

	@Test
	public void deleteRemovesTheCardAndTheRow()
	{
		add(0, "One", "one.example", "a", null, AlertDialog.BUTTON_POSITIVE);
		add(0, "Two", "two.example", "b", null, AlertDialog.BUTTON_POSITIVE);
		longPress(0, R.id.mi_delete);
		assertEquals(List.of("Two|two.example|b"), cards());
		Globals.getInstance().settings().load();
		assertEquals(List.of("Two|two.example|b"), cards());
	}

	@Test
	public void tapOrConnectOpensTheScreenOfTheType()
	{
		add(0, "Desktop", "desk.example", "a", null, AlertDialog.BUTTON_POSITIVE);
		add(2, "Shell", "shell.example", "b", null, AlertDialog.BUTTON_POSITIVE);

		list().getChildAt(0).performClick();
		// A card tap is expected to start the session screen for a result, carrying the connection
		// as the "Connection" parcelable extra.
		Intent rdp = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RDPSession.class.getName(), rdp.getComponent().getClassName());
		assertEquals("Desktop", ((SessionSettings) rdp.getParcelableExtra("Connection")).NAME);

		// Connect on the SSH card starts SSHSession, so the screen follows the connection's type.
		longPress(1, R.id.mi_connect);
		Intent ssh = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SSHSession.class.getName(), ssh.getComponent().getClassName());
	}

	@Test
	public void settingsFileAddsItsConnections() throws Exception
	{
		add(0, "Old", "old.example", "a", null, AlertDialog.BUTTON_POSITIVE);
		File file = tmp.newFile("rdp_settings.json");
		// Each setting is an object with a "value", and connections is a list of them; the second
		// has no auth, hence its "null" user on the card.
		Files.write(file.toPath(), ("{\"connections\":{\"type\":\"list\",\"value\":["
				+ "{\"name\":{\"value\":\"First\"},\"address\":{\"value\":\"first.example\"},\"auth\":{\"value\":{\"userName\":{\"value\":\"u1\"},\"domain\":{\"value\":\"D\"}}}},"
				+ "{\"name\":{\"value\":\"Second\"},\"address\":{\"value\":\"second.example\"},\"port\":{\"value\":3390}}]}}").getBytes(StandardCharsets.UTF_8));

		// The broadcast carries the file path; its connections are appended after the existing
		// card rather than replacing it.
		main.sendBroadcast(new Intent("rs.rdp2.applySettings").setPackage("rs.rdp2").putExtra("File", file.getAbsolutePath()));
		List<String> expected = List.of("Old|old.example|a", "First|first.example|D\\u1", "Second|second.example|null");
		assertEquals(expected, cards());
		Globals.getInstance().settings().load();
		assertEquals(expected, cards());
		// The port from the file, 3390, survives the reload in place of the default.
		assertEquals(3390, Globals.getInstance().settings().CONNECTIONS.get(2).PORT);
	}

	@Test
	public void menuLoadsTheFixedFileAndAMissingOneAddsNothing() throws Exception
	{
		add(0, "Old", "old.example", "a", null, AlertDialog.BUTTON_POSITIVE);
		shadowOf(main).clickMenuItem(R.id.load_settings);
		// The menu item only sends the broadcast with a fixed download path; no file exists there
		// under the test, so the cards stay unchanged.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("rs.rdp2.applySettings", sent.getAction());
		assertEquals("/sdcard/Download/rdp_settings.json", sent.getStringExtra("File"));
		assertEquals(List.of("Old|old.example|a"), cards());

		File broken = tmp.newFile("broken.json");
		// A truncated JSON document adds nothing and leaves the existing connection in place.
		Files.write(broken.toPath(), "{\"connections\":".getBytes(StandardCharsets.UTF_8));
		main.sendBroadcast(new Intent("rs.rdp2.applySettings").setPackage("rs.rdp2").putExtra("File", broken.getAbsolutePath()));
		assertEquals(List.of("Old|old.example|a"), cards());
	}

	@Test
	public void aDeniedPermissionClosesTheList()
	{
		// Main asked for these four permissions during setup, in one request and in this order.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
				Manifest.permission.INTERNET), List.of(asked.requestedPermissions));

		// Zero is PERMISSION_GRANTED, so with all four granted Main stays open, while one denial,
		// here the second, makes it finish.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0, 0});
		assertFalse(main.isFinishing());
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{0, PackageManager.PERMISSION_DENIED, 0, 0});
		assertTrue(main.isFinishing());
	}
}
