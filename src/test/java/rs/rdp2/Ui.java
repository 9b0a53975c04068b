package rs.rdp2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import rs.rdp2.data.SessionSettings;

/**
 * What the tests do as a user does: find an editor row by its labels, wait for the main thread.
 */
public final class Ui
{
	private Ui()
	{
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * A key pressed and released on the screen.
	 */
	public static void press(Activity screen, int keyCode)
	{
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Stores the connection, reads the list back from data.db and taps the connection's card in
	 * Main: the session screen that it starts.
	 */
	public static <T extends Activity> ActivityController<T> openFromCard(SessionSettings connection)
	{
		Globals.getInstance().settings().store(connection);
		Globals.getInstance().settings().load();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		ListView list = main.findViewById(R.id.v_connections);
		list.getChildAt(Globals.getInstance().settings().CONNECTIONS.size() - 1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		try
		{
			@SuppressWarnings("unchecked")
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * The editor of the row with the last label, inside the groups named by the labels before it,
	 * each opened with a tap on its header. A checkbox row gives its checkbox.
	 */
	public static View field(ViewGroup root, String... labels)
	{
		for (int i = 0; i < root.getChildCount(); i++)
		{
			if (!(root.getChildAt(i) instanceof ViewGroup) || root.getChildAt(i) instanceof Spinner)
				continue;
			ViewGroup row = (ViewGroup) root.getChildAt(i);
			View label = row.getChildAt(0);
			if (!(label instanceof TextView) || !labels[0].contentEquals(((TextView) label).getText()))
				continue;
			View content = row.getChildCount() > 1 ? row.getChildAt(1) : label;
			if (labels.length == 1)
				return content;
			if (content.getVisibility() != View.VISIBLE)
				label.performClick();
			String[] rest = new String[labels.length - 1];
			System.arraycopy(labels, 1, rest, 0, rest.length);
			return field((ViewGroup) content, rest);
		}
		throw new AssertionError("no row " + labels[0]);
	}

	/**
	 * A private field, for what the screen shows only as pixels.
	 */
	public static Object peek(Object owner, Class<?> type, String name)
	{
		try
		{
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * A tap on the pick icon at the end of a field, after layout.
	 */
	public static void tapPick(View field)
	{
		idle();
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
		idle();
	}

	public static void type(ViewGroup root, String text, String... labels)
	{
		((TextView) field(root, labels)).setText(text);
	}
}
