package rs.rdp2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.rdp2.Ui.idle;
import static rs.rdp2.Ui.openFromCard;
import static rs.rdp2.Ui.peek;
import static rs.rdp2.Ui.press;
import static rs.rdp2.Ui.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import rs.rdp2.R;
import rs.rdp2.data.SSHSettings;
import rs.rdp2.data.SessionSettings;
import rs.rdp2.ui.ssh.SSHSession;
import rs.rdp2.ui.ssh.SSHSessionView;

/**
 * Jobs 10 and 12: an SSH session to a local server, on the session screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SSHSessionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer sshd;
	private KeyPair userKey;

	@Before
	public void startServer() throws Exception
	{
		userKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key"));
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		// the algorithms that trilead speaks
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sshd.setPublickeyAuthenticator((user, key, session) -> "tester".equals(user) && key.equals(userKey.getPublic()));
		sshd.setShellFactory(new ProcessShellFactory("echo ready $TERM; exec /bin/sh", "echo ready $TERM; exec /bin/sh"));
		sshd.start();
	}

	@After
	public void stopServer() throws Exception
	{
		sshd.stop(true);
	}

	private static String terminal(SSHSession session)
	{
		Object view = peek(session, SessionScreen.class, "sessionView");
		StringBuilder text = new StringBuilder();
		for (Object line : ((List<?>) peek(view, SSHSessionView.class, "buffer")).toArray())
		{
			for (long c : ((TLongArrayList) line).toArray())
				text.append((char) (c & 0xffff));
			text.append('\n');
		}
		return text.toString().replace("\r", "");
	}

	private static int sessionMargin(SSHSession session)
	{
		RelativeLayout holder = session.findViewById(R.id.v_session_holder);
		return ((RelativeLayout.LayoutParams) holder.getChildAt(0).getLayoutParams()).leftMargin;
	}

	private SSHSettings connection(String password, String keyFile, int port)
	{
		SSHSettings ssh = new SSHSettings();
		ssh.NAME = "Shell";
		ssh.ADDRESS = "127.0.0.1";
		ssh.PORT = port;
		ssh.AUTH.USERNAME = "tester";
		ssh.AUTH.PASSWORD = password;
		ssh.AUTH.KEYFILE = keyFile;
		return ssh;
	}

	@Test
	public void shellOutputShowsAndATypedLineRuns() throws Exception
	{
		assertNotEquals(22, sshd.getPort());
		SSHSession session = (SSHSession) openFromCard(connection("secret", null, sshd.getPort())).get();
		waitFor("first output", () -> terminal(session).contains("ready"));

		type(session, "echo hello");
		waitFor("command output", () -> terminal(session).contains("\nhello\n"));
		// an empty line answers the read
		type(session, "read x");
		press(session, KeyEvent.KEYCODE_ENTER);
		type(session, "echo done");
		waitFor("read answered", () -> terminal(session).contains("\ndone\n"));
	}

	private static void type(SSHSession session, String line)
	{
		for (char c : line.toCharArray())
			press(session, c == ' ' ? KeyEvent.KEYCODE_SPACE : KeyEvent.KEYCODE_A + c - 'a');
		press(session, KeyEvent.KEYCODE_ENTER);
	}

	@Test
	public void terminalHasItsSizeOnceTheShellStarts() throws Exception
	{
		SSHSession session = (SSHSession) openFromCard(connection("secret", null, sshd.getPort())).get();
		waitFor("first output", () -> terminal(session).contains("ready"));
		idle();
		View terminal = ((SessionView) peek(session, SessionScreen.class, "sessionView")).getView();
		assertTrue(terminal.getWidth() > 0 && terminal.getHeight() > 0);
	}

	@Test
	public void vt320AsksTheServerForVt320() throws Exception
	{
		SSHSettings ssh = connection("secret", null, sshd.getPort());
		ssh.screen().TERMINAL_TYPE = 2;
		SSHSession session = (SSHSession) openFromCard(ssh).get();
		waitFor("TERM of the shell", () -> terminal(session).contains("ready vt320"));
	}

	@Test
	public void keyFileLogsIn() throws Exception
	{
		// trilead reads the key as PKCS#1 PEM: the end of Java's PKCS#8 encoding
		byte[] pkcs8 = userKey.getPrivate().getEncoded();
		byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
		File key = tmp.newFile("id_rsa");
		Files.write(key.toPath(), ("-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pkcs1) + "\n-----END RSA PRIVATE KEY-----\n")
				.getBytes(StandardCharsets.US_ASCII));

		SSHSession session = (SSHSession) openFromCard(connection("not the password", key.getAbsolutePath(), sshd.getPort())).get();
		waitFor("first output", () -> terminal(session).contains("ready"));
	}

	@Test
	public void urovoCodeIsTypedIntoTheShell() throws Exception
	{
		SSHSettings ssh = connection("secret", null, sshd.getPort());
		ssh.SCANNER.USE = true;
		ssh.SCANNER.ADDRESS = SessionSettings.UROVO_SCANNER;
		SSHSession session = (SSHSession) openFromCard(ssh).get();
		waitFor("first output", () -> terminal(session).contains("ready"));

		byte[] code = "echo scanned".getBytes(StandardCharsets.US_ASCII);
		session.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", code).putExtra("length", code.length));
		waitFor("scanned line ran", () -> terminal(session).contains("\nscanned\n"));
	}

	private static SSHSession screen(SSHSettings connection)
	{
		return Robolectric.buildActivity(SSHSession.class, new Intent().putExtra("Connection", connection)).setup().get();
	}

	@Test
	public void refusedConnectionsCloseTheScreen() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		SSHSession nothingListening = (SSHSession) openFromCard(connection("secret", null, port)).get();
		waitFor("screen closed", nothingListening::isFinishing);

		SSHSession wrongPassword = screen(connection("wrong", null, sshd.getPort()));
		waitFor("screen closed", wrongPassword::isFinishing);

		SSHSession known = screen(connection("secret", null, sshd.getPort()));
		waitFor("first output", () -> terminal(known).contains("ready"));
		SimpleGeneratorHostKeyProvider otherKey = new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("other.key"));
		otherKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(otherKey);
		SSHSession changedKey = screen(connection("secret", null, sshd.getPort()));
		waitFor("screen closed", changedKey::isFinishing);
	}

	private static int closeRequests()
	{
		int shown = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString().equals(dialog.getContext().getString(R.string.close_request)))
				shown++;
		return shown;
	}

	@Test
	public void menuPointerButtonWithoutAPointerDoesNothing() throws Exception
	{
		SSHSettings ssh = connection("secret", null, sshd.getPort());
		ssh.SCREEN.USE_POINTER = false;
		SSHSession session = (SSHSession) openFromCard(ssh).get();
		session.findViewById(R.id.show_menu_btn).performClick();
		View pointer = session.findViewById(R.id.menu_mousepad);
		assertTrue(pointer.isShown());
		pointer.performClick();
		assertEquals(0, sessionMargin(session));
	}

	@Test
	public void keyRowMenuAndCloseDoWhatTheyName() throws Exception
	{
		SSHSettings ssh = connection("secret", null, sshd.getPort());
		ssh.SCREEN.FULL_SCREEN = true;
		SSHSession session = (SSHSession) openFromCard(ssh).get();
		waitFor("first output", () -> terminal(session).contains("ready"));
		int flags = session.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		View alt = session.findViewById(R.id.key_alt);
		alt.performClick();
		assertEquals(Color.GREEN, ((ColorDrawable) alt.getBackground()).getColor());
		session.findViewById(R.id.key_win).performClick();
		session.findViewById(R.id.key_f5).performClick();
		assertFalse(alt.getBackground() instanceof ColorDrawable);
		assertFalse(session.findViewById(R.id.key_win).getBackground() instanceof ColorDrawable);

		View block = session.findViewById(R.id.block_menu);
		session.findViewById(R.id.show_menu_btn).performClick();
		assertEquals(View.VISIBLE, block.getVisibility());

		shadowOf(session).clickMenuItem(1000);
		assertTrue(sessionMargin(session) > 0);
		shadowOf(session).clickMenuItem(1000);
		assertEquals(0, sessionMargin(session));

		InputMethodManager imm = (InputMethodManager) session.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(session).clickMenuItem(1001);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// one press of Back asks once, and so does the close item
		press(session, KeyEvent.KEYCODE_BACK);
		assertEquals(1, closeRequests());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).dismiss();
		shadowOf(session).clickMenuItem(1002);
		assertEquals(1, closeRequests());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(session.isFinishing());
		waitFor("SSH connection closed", () -> sshd.getActiveSessions().isEmpty());
	}
}
