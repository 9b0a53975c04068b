package rs.rdp2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rs.rdp2.data.SessionSettings;

import settings.AppSettings;

/**
 * Receives rs.rdp2.applySettings: the connections of the JSON file named by the "File" extra are
 * added to the saved ones.
 */
public class ApplySettingsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		RDPSettings settings = Globals.getInstance().settings();
		int loaded = settings.CONNECTIONS.size();
		try
		{
			String json = new String(Files.readAllBytes(new File(intent.getStringExtra("File")).toPath()), StandardCharsets.UTF_8);
			// loadFromJson appends the file's connections to CONNECTIONS
			AppSettings.loadFromJson(settings, json);
		}
		catch (Exception e)
		{
			Log.e("RSRDP", "Settings file not read", e);
		}
		for (SessionSettings connection : settings.CONNECTIONS.subList(loaded, settings.CONNECTIONS.size()))
			settings.store(connection);
		Main.updateCard();
	}
}
