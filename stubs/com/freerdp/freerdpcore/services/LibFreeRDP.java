/*
 * STAND-IN for FreeRDP's Android engine (com.freerdp.freerdpcore.services.LibFreeRDP), native code
 * that no package registry serves. It speaks no RDP and shows no remote picture. It builds the
 * engine's argument list from the connection's settings and logs it, opens a plain TCP connection
 * to the address and port that the list names, writes each input event that it is handed as one
 * text line to that connection, takes the peer's "CLIPBOARD <text>" lines as the remote clipboard,
 * and fills the screen with a plain colour on a graphics update.
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.rdp2.data.RDPSessionSettings;

/**
 * Keeps per-instance state in a static map keyed by the handles from newInstance, and
 * setConnectionInfo has to run before connect, since connect reads host, port, size and timeout
 * back out of the stored argument list. The real engine negotiates RDP and may call OnAuthenticate
 * for missing credentials and OnVerifiyCertificate about the server's certificate. This stub never
 * calls either of them, and it reports success as soon as the TCP connection opens.
 */
public class LibFreeRDP
{
	public interface EventListener
	{
		void OnPreConnect(long instance);

		void OnConnectionSuccess(long instance);

		void OnConnectionFailure(long instance);

		void OnDisconnecting(long instance);

		void OnDisconnected(long instance);
	}

	public interface UIEventListener
	{
		void OnSettingsChanged(int width, int height, int bpp);

		boolean OnAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);

		int OnVerifiyCertificate(String commonName, String subject, String issuer, String fingerprint, boolean hostMismatch);

		void OnGraphicsUpdate(int x, int y, int width, int height);

		void OnGraphicsResize(int width, int height, int bpp);

		void OnRemoteClipboardChanged(String data);
	}

	private static final String TAG = "LibFreeRDP";
	private static final String CLIPBOARD = "CLIPBOARD ";
	private static final String[] SECURITY = {"auto", "rdp", "tls", "nla"};

	private static EventListener listener;
	private static long lastInstance;
	private static final Map<Long, Instance> INSTANCES = new HashMap<>();

	private static class Instance
	{
		String[] args = new String[0];
		Socket socket;
		PrintWriter out;
	}

	/**
	 * The real engine loads its native library here; the stand-in has none.
	 */
	public static void load()
	{
	}

	public static void setEventListener(EventListener l)
	{
		listener = l;
	}

	public static synchronized long newInstance(Context context)
	{
		INSTANCES.put(++lastInstance, new Instance());
		return lastInstance;
	}

	public static void freeInstance(long inst)
	{
		disconnect(inst);
		synchronized (LibFreeRDP.class)
		{
			INSTANCES.remove(inst);
		}
	}

	private static synchronized Instance get(long inst)
	{
		return INSTANCES.get(inst);
	}

	public static String[] setConnectionInfo(long inst, RDPSessionSettings s)
	{
		List<String> args = new ArrayList<>();
		args.add("/v:" + s.ADDRESS);
		args.add("/port:" + s.PORT);
		args.add("/w:" + s.SCREEN().getWidth());
		args.add("/h:" + s.SCREEN().getHeight());
		args.add("/bpp:" + s.SCREEN().COLOR_DEPTH);
		args.add("/timeout:" + s.ADVANCED.TIMEOUT_CONN);
		args.add("/sec:" + SECURITY[s.ADVANCED.SECURITY < SECURITY.length ? s.ADVANCED.SECURITY : 0]);
		add(args, "/u:", s.AUTH.USERNAME);
		add(args, "/d:", s.AUTH.DOMAIN);
		add(args, "/p:", s.AUTH.PASSWORD);
		if (s.GATEWAY.USE)
		{
			args.add("/g:" + s.GATEWAY.ADDRESS + ":" + s.GATEWAY.PORT);
			add(args, "/gu:", s.GATEWAY.AUTH.USERNAME);
			add(args, "/gd:", s.GATEWAY.AUTH.DOMAIN);
			add(args, "/gp:", s.GATEWAY.AUTH.PASSWORD);
		}
		if (s.ADVANCED.CONSOLE_MODE)
			args.add("/admin");
		add(args, "/app:", s.ADVANCED.REMOTE_PROGRAM);
		add(args, "/shell-dir:", s.ADVANCED.SHELL_DIR);
		if (s.ADVANCED.USE_LOCAL_STORAGE)
			add(args, "/drive:local,", s.ADVANCED.LOCAL_STORAGE);
		args.add((s.PERFOMANCE.WALLPAPER ? "+" : "-") + "wallpaper");
		args.add((s.PERFOMANCE.WINDOW_DRAG ? "+" : "-") + "window-drag");
		args.add((s.PERFOMANCE.DISABLE_FX ? "+" : "-") + "disable-fx");
		args.add((s.PERFOMANCE.USE_THEME ? "+" : "-") + "themes");
		args.add((s.PERFOMANCE.MENU_ANIMATION ? "+" : "-") + "menu-anims");
		args.add((s.PERFOMANCE.FONT_SMOOTHING ? "+" : "-") + "fonts");
		args.add((s.PERFOMANCE.DESKTOP_COMPOSITION ? "+" : "-") + "aero");

		String[] result = args.toArray(new String[0]);
		get(inst).args = result;
		Log.i(TAG, String.join(" ", result).replaceAll("/(g?)p:\\S*", "/$1p:***"));
		return result;
	}

	private static void add(List<String> args, String name, String value)
	{
		if (value != null && !value.isEmpty())
			args.add(name + value);
	}

	private static String arg(String[] args, String name)
	{
		for (String a : args)
			if (a.startsWith(name))
				return a.substring(name.length());
		return null;
	}

	/**
	 * Connects on a thread of its own, as the engine does, and reports through the listeners.
	 */
	public static boolean connect(final long inst, final UIEventListener ui)
	{
		final Instance i = get(inst);
		if (i == null)
			return false;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int width = Integer.parseInt(arg(i.args, "/w:"));
				int height = Integer.parseInt(arg(i.args, "/h:"));
				listener.OnPreConnect(inst);
				Socket socket = new Socket();
				try
				{
					socket.connect(new InetSocketAddress(arg(i.args, "/v:"), Integer.parseInt(arg(i.args, "/port:"))), Integer.parseInt(arg(i.args, "/timeout:")));
					synchronized (i)
					{
						if (get(inst) != i)
							throw new IOException("instance freed");
						i.socket = socket;
						i.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
					}
				}
				catch (Exception e)
				{
					Log.i(TAG, "Connection failed: " + e);
					try
					{
						socket.close();
					}
					catch (IOException ignored)
					{
					}
					listener.OnConnectionFailure(inst);
					return;
				}
				ui.OnSettingsChanged(width, height, Integer.parseInt(arg(i.args, "/bpp:")));
				listener.OnConnectionSuccess(inst);
				ui.OnGraphicsUpdate(0, 0, width, height);
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null)
						if (line.startsWith(CLIPBOARD))
							ui.OnRemoteClipboardChanged(line.substring(CLIPBOARD.length()));
				}
				catch (IOException e)
				{
				}
				disconnect(inst);
			}
		}).start();
		return true;
	}

	public static boolean disconnect(long inst)
	{
		Instance i = get(inst);
		if (i == null)
			return false;
		Socket socket;
		synchronized (i)
		{
			socket = i.socket;
			i.socket = null;
			i.out = null;
		}
		if (socket == null)
			return false;
		listener.OnDisconnecting(inst);
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
		}
		listener.OnDisconnected(inst);
		return true;
	}

	private static boolean send(long inst, String line)
	{
		Instance i = get(inst);
		if (i == null)
			return false;
		synchronized (i)
		{
			if (i.out == null)
				return false;
			i.out.println(line);
			return !i.out.checkError();
		}
	}

	public static boolean sendKeyEvent(long inst, int keycode, boolean down)
	{
		return send(inst, "KEY " + keycode + (down ? " DOWN" : " UP"));
	}

	public static boolean sendUnicodeKeyEvent(long inst, int keycode)
	{
		return send(inst, "UNICODE " + keycode);
	}

	public static boolean sendCursorEvent(long inst, int x, int y, int flags)
	{
		return send(inst, "CURSOR " + x + " " + y + " " + flags);
	}

	public static boolean sendClipboardData(long inst, String data)
	{
		return send(inst, CLIPBOARD + data);
	}

	/**
	 * Fills the updated part of the screen with a plain colour.
	 */
	public static boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height)
	{
		Paint paint = new Paint();
		paint.setColor(0xFF3060A0);
		new Canvas(bitmap).drawRect(x, y, x + width, y + height, paint);
		return true;
	}
}
