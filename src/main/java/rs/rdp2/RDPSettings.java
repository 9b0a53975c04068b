package rs.rdp2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import rs.rdp2.data.DB;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.data.SessionSettings;

import settings.SettingsField;

/**
 * The saved connections, kept in data.db. A settings file holds them as the list "connections".
 */
public class RDPSettings
{
	@SettingsField(name = "connections", elementClass = RDPSessionSettings.class)
	public List<SessionSettings> CONNECTIONS = new ArrayList<>();
	private DB _db;

	public RDPSettings(Context context)
	{
		_db = new DB(context);
	}

	public void load()
	{
		CONNECTIONS.clear();
		CONNECTIONS.addAll(_db.getConnections());
	}

	/**
	 * Saves the connection. It takes the place of the entry with its id, or is added as a new one.
	 */
	public void store(SessionSettings connection)
	{
		_db.store(connection);
		for (int i = 0; i < CONNECTIONS.size(); i++)
			if (CONNECTIONS.get(i).id() == connection.id())
			{
				CONNECTIONS.set(i, connection);
				return;
			}
		CONNECTIONS.add(connection);
	}

	public void delete(SessionSettings connection)
	{
		_db.delete(connection.id());
		CONNECTIONS.remove(connection);
	}
}
