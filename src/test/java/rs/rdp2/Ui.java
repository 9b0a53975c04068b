package rs.rdp2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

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

	public static void type(ViewGroup root, String text, String... labels)
	{
		((TextView) field(root, labels)).setText(text);
	}
}
