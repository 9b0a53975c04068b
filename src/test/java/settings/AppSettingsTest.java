package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.rdp2.Ui.field;
import static rs.rdp2.Ui.idle;
import static rs.rdp2.Ui.tapPick;
import static rs.rdp2.Ui.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.core.FileBrowseDialog;
import rs.rdp2.Globals;
import rs.rdp2.R;
import rs.rdp2.RDPSettings;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.data.SSHSettings;
import rs.rdp2.ui.ConnectionEditor;

/**
 * Jobs 8 and 9: the settings editor built from annotated fields, and their JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private ConnectionEditor editor()
	{
		ConnectionEditor editor = Robolectric.buildActivity(ConnectionEditor.class).setup().get();
		idle();
		return editor;
	}

	/**
	 * OK in the editor, then the connection as data.db gives it back.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T saved(ConnectionEditor editor)
	{
		editor.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent result = shadowOf(editor).getResultIntent();
		RDPSettings settings = Globals.getInstance().settings();
		settings.store(result.getParcelableExtra(ConnectionEditor.CONNECTION_TAG));
		settings.load();
		return (T) settings.CONNECTIONS.get(0);
	}

	@Test
	public void editorHasARowPerFieldInOrderAndStoresEachKind()
	{
		ConnectionEditor editor = editor();
		ViewGroup content = editor.findViewById(R.id.v_content);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < content.getChildCount(); i++)
			rows.add(((TextView) ((ViewGroup) content.getChildAt(i)).getChildAt(0)).getText().toString());
		assertEquals(List.of(text(R.string.name), text(R.string.address), text(R.string.port), text(R.string.auth), text(R.string.gateway),
				text(R.string.screen), text(R.string.advanced), text(R.string.barcode), text(R.string.perfomance)), rows);

		EditText password = (EditText) field(content, text(R.string.auth), text(R.string.password));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		assertEquals(View.VISIBLE, ((ViewGroup) password.getParent().getParent()).getVisibility());

		type(content, "Office", text(R.string.name));
		type(content, "3390", text(R.string.port));
		password.setText("secret");
		((Spinner) field(content, text(R.string.screen), text(R.string.resolution))).setSelection(3);
		((CheckBox) field(content, text(R.string.screen), text(R.string.full_screen))).setChecked(true);
		((Spinner) field(content, text(R.string.advanced), text(R.string.security))).setSelection(2);
		((CheckBox) field(content, text(R.string.perfomance), "useTheme")).setChecked(true);

		RDPSessionSettings saved = saved(editor);
		assertEquals("Office", saved.NAME);
		assertEquals(3390, saved.PORT);
		assertEquals("secret", saved.AUTH.PASSWORD);
		assertEquals(3, saved.SCREEN().RESOLUTION);
		assertTrue(saved.SCREEN.FULL_SCREEN);
		assertEquals(3, saved.ADVANCED.SECURITY);
		assertTrue(saved.PERFOMANCE.USE_THEME);
	}

	public static class Named
	{
		@NotNull
		@SettingsField(name = "name")
		public String NAME = "";
	}

	public static class Kinds
	{
		@SettingsField(name = "count")
		public Integer COUNT = 5;
		@SettingsField(name = "on")
		public Boolean ON = true;
		@SettingsField(name = "size")
		public Long SIZE = 7L;
		@SettingsField(name = "byte")
		public byte BYTE = -3;
		@SettingsField(name = "boxedByte")
		public Byte BOXED_BYTE = 9;
		@SettingsField(name = "ints", type = "int")
		public List<Integer> INTS = new ArrayList<>(List.of(1, 2));
		@SettingsField(name = "names", type = "string")
		public List<String> NAMES = new ArrayList<>(List.of("a"));
		@SettingsField(name = "pin", type = "pin")
		public String PIN = "1234";
		@SettingsField(name = "named")
		public Named NAMED = new Named();
	}

	@Test
	public void boxedPinAndNestedRowsAreBoundAndStored()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		Kinds kinds = new Kinds();
		AppSettings.bind(kinds, root);

		assertTrue(((EditText) field(root, "pin")).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(((CheckBox) field(root, "on")).isChecked());
		type(root, "6", "count");
		// a blank @NotNull string, here in a nested group, fails the whole store
		type(root, "  ", "named", "name");
		assertFalse(AppSettings.store(root));
		assertEquals("", kinds.NAMED.NAME);
		type(root, "kept", "named", "name");
		assertTrue(AppSettings.store(root));
		assertEquals(Integer.valueOf(6), kinds.COUNT);
		assertEquals("kept", kinds.NAMED.NAME);
	}

	@Test
	public void valuesOfEveryKindGoToJsonAndBack()
	{
		JSONObject json = AppSettings.store(new Kinds(), RuntimeEnvironment.getApplication());
		Kinds back = new Kinds();
		back.COUNT = null;
		back.ON = null;
		back.SIZE = null;
		back.BYTE = 0;
		back.BOXED_BYTE = null;
		back.INTS.clear();
		back.NAMES.clear();
		assertTrue(AppSettings.loadFromJson(back, json));
		assertEquals(List.of(5, true, 7L, (byte) -3, (byte) 9, List.of(1, 2), List.of("a")),
				Arrays.asList(back.COUNT, back.ON, back.SIZE, back.BYTE, back.BOXED_BYTE, back.INTS, back.NAMES));
	}

	@Test
	public void keyFileIsPickedWithTheFileBrowser() throws Exception
	{
		File key = tmp.newFile("key.json");
		Field folder = FileBrowseDialog.class.getDeclaredField("_folder");
		folder.setAccessible(true);
		folder.set(null, tmp.getRoot());

		ConnectionEditor editor = editor();
		((Spinner) editor.findViewById(R.id.v_type)).setSelection(2);
		idle();
		ViewGroup content = editor.findViewById(R.id.v_content);
		EditText keyFile = (EditText) field(content, text(R.string.auth), text(R.string.key_file));
		tapPick(keyFile);

		AlertDialog browser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView files = browser.findViewById(rs.corelibrary.R.id.lv_folders);
		assertEquals("..", ((File) files.getItemAtPosition(0)).getName());
		assertEquals(key, files.getItemAtPosition(1));
		assertFalse(browser.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf(files).performItemClick(1);
		browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals(key.getAbsolutePath(), keyFile.getText().toString());
		SSHSettings saved = saved(editor);
		assertEquals(key.getAbsolutePath(), saved.AUTH.KEYFILE);
	}

	@Test
	public void connectionsGoToJsonAndBack() throws Exception
	{
		RDPSettings settings = new RDPSettings(RuntimeEnvironment.getApplication());
		RDPSessionSettings connection = new RDPSessionSettings("Office");
		connection.AUTH.USERNAME = "ivan";
		connection.AUTH.PASSWORD = "secret";
		connection.SCREEN().RESOLUTION = 4;
		connection.GATEWAY.USE = true;
		settings.CONNECTIONS.add(connection);

		JSONObject json = AppSettings.store(settings, RuntimeEnvironment.getApplication());
		JSONObject list = json.getJSONObject("connections");
		assertEquals("list", list.getString("type"));
		JSONObject auth = list.getJSONArray("value").getJSONObject(0).getJSONObject("auth");
		assertEquals(text(R.string.auth), auth.getString("description"));
		assertEquals("password", auth.getJSONObject("value").getJSONObject("password").getString("type"));
		assertFalse(auth.getJSONObject("value").getJSONObject("domain").has("value"));

		RDPSettings loaded = new RDPSettings(RuntimeEnvironment.getApplication());
		assertTrue(AppSettings.loadFromJson(loaded, json.toString()));
		RDPSessionSettings back = (RDPSessionSettings) loaded.CONNECTIONS.get(0);
		assertEquals("Office", back.NAME);
		assertEquals("secret", back.AUTH.PASSWORD);
		assertNull(back.AUTH.DOMAIN);
		assertEquals(4, back.SCREEN().RESOLUTION);
		assertTrue(back.GATEWAY.USE);
		assertEquals(3389, back.PORT);

		assertFalse(AppSettings.loadFromJson(loaded, "{\"connections\":"));
		assertFalse(AppSettings.loadFromJson(loaded, (String) null));
		assertEquals(1, loaded.CONNECTIONS.size());
	}
}
