/*
 * Launcher activity that lists saved connections as cards, requests runtime permissions and starts
 * the connection editor or a session. Connections come live from Globals' shared settings on every
 * adapter call. Adding and editing both go through request code 1000: EDITED holds null for a new
 * connection or the existing object being edited. onActivityResult stores the result and
 * invalidates the list. Each card's ConnectionHolder handles tap, long-press and the popup menu.
 */
package rs.rdp2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.data.SessionSettings;
import rs.rdp2.ui.ConnectionEditor;

public class Main extends Activity implements View.OnClickListener
{
	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.INTERNET,
	};
	/**
	 * Static so updateCard can refresh the list without an activity reference; each onCreate
	 * reassigns it.
	 */
	private static ListView CONNECTIONS_VIEW;
	/**
	 * Target of the current edit, or null when adding. It must be set before launching the editor,
	 * because onActivityResult relies on it.
	 */
	private SessionSettings EDITED;

	@SuppressLint ("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		CONNECTIONS_VIEW = findViewById(R.id.v_connections);
		CONNECTIONS_VIEW.setPadding(6, 6, 6, 6);
		CONNECTIONS_VIEW.setAdapter(new ConnectionsAdapter());
		findViewById(R.id.btn_add).setOnClickListener(this);
		// Runtime permissions exist from API 23. Only permissions not yet granted are requested,
		// and nothing is requested when all are held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> requestIt = new ArrayList<>();
			for (String perm : REQUIRED_PERMISSIONS)
				if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
					requestIt.add(perm);
			if (!requestIt.isEmpty())
				requestPermissions(requestIt.toArray(new String[requestIt.size()]), 1001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK)
		{
			// A new connection stores the editor's parcel as is. An edit copies the result into
			// the existing object so the stored instance stays the same.
			if (EDITED == null)
				EDITED = data.getParcelableExtra("Connection");
			else
			{
				SessionSettings edited = data.getParcelableExtra("Connection");
				edited.cloneTo(EDITED);
			}
			Globals.getInstance().settings().store(EDITED);
		}
		((ConnectionsAdapter) CONNECTIONS_VIEW.getAdapter()).notifyDataSetInvalidated();
	}

	public static void updateCard()
	{
		((ConnectionsAdapter) CONNECTIONS_VIEW.getAdapter()).notifyDataSetInvalidated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.load_settings)
			return super.onOptionsItemSelected(item);
		// Sent only to this package, with a fixed file path for its receiver to apply.
		Intent i = new Intent("rs.rdp2.applySettings");
		i.setPackage("rs.rdp2");
		i.putExtra("File", "/sdcard/Download/rdp_settings.json");
		sendBroadcast(i);

		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Clears any earlier edit target so the editor's result is stored as a new connection.
		EDITED = null;
		startActivityForResult(new Intent(this, ConnectionEditor.class), 1000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Any denial closes the activity; an empty result array leaves it open.
		if (requestCode == 1001 && grantResults != null)
			for (int i : grantResults)
				if (i != PackageManager.PERMISSION_GRANTED)
				{
					finish();
					return;
				}
	}

	/**
	 * Reads count and items from the shared settings on each call rather than keeping a copy, so
	 * invalidating is enough after any change.
	 */
	private class ConnectionsAdapter extends BaseAdapter
	{
		public void onBindViewHolder(ConnectionHolder holder, int position)
		{
			holder.update(getItem(position));
		}

		public ConnectionHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View cv = getLayoutInflater().inflate(R.layout.connection_card, parent, false);
			return new ConnectionHolder(cv);
		}

		@Override
		public int getCount()
		{
			return Globals.getInstance().settings().CONNECTIONS.size();
		}

		@Override
		public SessionSettings getItem(int position)
		{
			return Globals.getInstance().settings().CONNECTIONS.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ConnectionHolder holder;
			View v;
			// A recycled view carries its holder in its tag, set by the ConnectionHolder
			// constructor.
			if (convertView == null)
			{
				holder = onCreateViewHolder(parent, 0);
				v = holder.V;
			}
			else
			{
				v = convertView;
				holder = (ConnectionHolder) v.getTag();
			}
			onBindViewHolder(holder, position);
			return v;
		}
	}

	private class ConnectionHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener
	{
		private View V;
		private SessionSettings connection;
		private ImageView IV;
		private TextView LABEL, SERVER, USER;
		private PopupMenu MENU;

		public ConnectionHolder(View cv)
		{
			V = cv;
			cv.setTag(this);
			cv.setOnClickListener(this);
			cv.setOnLongClickListener(this);
			IV = cv.findViewById(R.id.iv_snapshot);
			LABEL = cv.findViewById(R.id.lbl_label);
			USER = cv.findViewById(R.id.lbl_user);
			SERVER = cv.findViewById(R.id.lbl_server);
		}

		public void update(SessionSettings connection)
		{
			this.connection = connection;
			LABEL.setText(connection.NAME);
			SERVER.setText(connection.ADDRESS);
			if (connection instanceof RDPSessionSettings)
			{
				RDPSessionSettings rdpc = (RDPSessionSettings) connection;
				IV.setImageBitmap(rdpc.getBitmap());
				String t = rdpc.AUTH.DOMAIN == null ? "" : rdpc.AUTH.DOMAIN;
				if (!t.isEmpty())
					t += "\\";
				t += rdpc.AUTH.USERNAME;
				USER.setText(t);
			}
			else
			{
				IV.setImageBitmap(null);
				USER.setText(null);
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			if (connection != null)
			{
				MENU = new PopupMenu(Main.this, IV);
				getMenuInflater().inflate(R.menu.connection_menu, MENU.getMenu());
				MENU.show();
				MENU.setOnMenuItemClickListener(this);
			}
			// Returns true to consume the long-press, so no tap follows.
			return true;
		}

		@Override
		public void onClick(View v)
		{
			// Opens the activity chosen by the connection type with code 1001, whose result
			// onActivityResult does not store.
			Intent i = new Intent(Main.this, connection.getActivityClass()).putExtra("Connection", connection);
			startActivityForResult(i, 1001);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.mi_connect:
					onClick(V);
					break;
				case R.id.mi_edit:
					// Pointing EDITED at the existing object makes the editor's result overwrite
					// it in place.
					EDITED = connection;
					Intent i = new Intent(Main.this, ConnectionEditor.class).putExtra("Connection", EDITED);
					startActivityForResult(i, 1000);
					break;
				case R.id.mi_delete:
					Globals.getInstance().settings().delete(connection);
					((ConnectionsAdapter) CONNECTIONS_VIEW.getAdapter()).notifyDataSetInvalidated();
					break;
			}
			return true;
		}
	}
}
