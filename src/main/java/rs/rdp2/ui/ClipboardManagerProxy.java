/*
 * Wraps the system clipboard service for plain text: setClipboardData puts a text clip on it, and
 * each reported change reaches the registered listeners as the text of the clip's first item. The
 * proxy stays registered with the system only while its list holds at least one listener.
 */
package rs.rdp2.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the device clipboard as text and tells its listeners of each change.
 */
public class ClipboardManagerProxy implements ClipboardManager.OnPrimaryClipChangedListener {

    public interface OnClipboardChangedListener {
        void onClipboardChanged(String newValue);
    }

    private Context _context;
    private ClipboardManager _clipboard;
    private List<OnClipboardChangedListener> _listeners = new ArrayList<>();

    /**
     * Each call builds a new proxy with its own listener list, so a listener has to be removed
     * through the same instance it was added to.
     */
    public static ClipboardManagerProxy getClipboardManager(Context context) {
        return new ClipboardManagerProxy(context);
    }

    private ClipboardManagerProxy(Context context) {
        _context = context;
        _clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void addClipboardChangedListener(OnClipboardChangedListener listener) {
        // Only the first listener registers the proxy with the system, so it is registered once
        // however many listeners join.
        if (_listeners.isEmpty())
            _clipboard.addPrimaryClipChangedListener(this);
        _listeners.add(listener);
    }

    public void removeClipboardboardChangedListener(OnClipboardChangedListener listener) {
        _listeners.remove(listener);
        if (_listeners.isEmpty())
            _clipboard.removePrimaryClipChangedListener(this);
    }

    public void setClipboardData(String data) {
        _clipboard.setPrimaryClip(ClipData.newPlainText(null, data));
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = _clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return;
        String text = clip.getItemAt(0).coerceToText(_context).toString();
        // Iterating over a copy lets a listener add or remove listeners while it is being told of
        // the change.
        for (OnClipboardChangedListener listener : new ArrayList<>(_listeners))
            listener.onClipboardChanged(text);
    }
}
