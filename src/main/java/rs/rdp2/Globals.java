/*
 * Application singleton that detects the scanner vendor, loads the FreeRDP library and keeps every
 * native session keyed by its instance handle. Connection callbacks from the library are turned
 * into app-wide broadcasts carrying the event type and handle. RDP settings are loaded lazily on
 * first use and then shared.
 */
package rs.rdp2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.freerdp.freerdpcore.services.SessionState;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import rs.rdp2.data.RDPSessionSettings;

public class Globals extends Application implements LibFreeRDP.EventListener
{
	public static final String ACTION_EVENT_FREERDP = "com.freerdp.freerdp.event.freerdp";
	public static final String EVENT_TYPE = "EVENT_TYPE";
	public static final String EVENT_PARAM = "EVENT_PARAM";
	public static final String EVENT_ERROR = "EVENT_ERROR";
	public static final String EVENT_STATUS = "EVENT_STATUS";

	public static final int FREERDP_EVENT_CONNECTION_SUCCESS = 1;
	public static final int FREERDP_EVENT_CONNECTION_FAILURE = 2;
	public static final int FREERDP_EVENT_DISCONNECTED = 3;

	/**
	 * Set only at the end of onCreate; getInstance returns null before then.
	 */
	private static Globals _instance;
	private boolean _isUrovo;
	private boolean _isIdzor;
	private TLongObjectMap<SessionState> SESSIONS = new TLongObjectHashMap<>();
	private RDPSettings SETTINGS;

	public static Globals getInstance()
	{
		return _instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// detect the device vendor by the presence of its scanner classes
		try
		{
			Class.forName("android.device.ScanManager");
			Class.forName("android.device.DeviceManager");
			_isUrovo = true;
		}
		catch (Exception e)
		{
		}
		try
		{
			Class.forName("com.imscs.barcodemanager.BarcodeManager");
			_isIdzor = true;
		}
		catch (Exception e)
		{
		}
		LibFreeRDP.load();
		// Routes the library's connection callbacks to the On* methods below.
		LibFreeRDP.setEventListener(this);
		_instance = this;
	}

	public SessionState getSession(long instance)
	{
		return SESSIONS.get(instance);
	}

	public RDPSettings settings()
	{
		if (SETTINGS == null)
		{
			SETTINGS = new RDPSettings(this);
			SETTINGS.load();
		}
		return SETTINGS;
	}

	/**
	 * The map key comes from the state's own instance handle, so getSession and freeSession expect
	 * that same handle.
	 */
	public SessionState createSession(Context c, RDPSessionSettings connection)
	{
		SessionState state = new SessionState(LibFreeRDP.newInstance(c), connection);
		SESSIONS.put(state.getInstance(), state);
		return state;
	}

	/**
	 * Handles not in the map are ignored, so only sessions made by createSession are freed, and a
	 * second call for the same handle does nothing.
	 */
	public void freeSession(long instance)
	{
		if (SESSIONS.containsKey(instance))
		{
			SESSIONS.remove(instance);
			LibFreeRDP.freeInstance(instance);
		}
	}

	@Override
	public void OnPreConnect(long instance)
	{
	}

	@Override
	public void OnConnectionSuccess(long instance)
	{
		sendRDPNotification(FREERDP_EVENT_CONNECTION_SUCCESS, instance);
	}

	@Override
	public void OnConnectionFailure(long instance)
	{
		sendRDPNotification(FREERDP_EVENT_CONNECTION_FAILURE, instance);
	}

	@Override
	public void OnDisconnecting(long instance)
	{
	}

	@Override
	public void OnDisconnected(long instance)
	{
		sendRDPNotification(FREERDP_EVENT_DISCONNECTED, instance);
	}

	/**
	 * Receivers filter on ACTION_EVENT_FREERDP and read EVENT_TYPE (1, 2 or 3 above) and
	 * EVENT_PARAM, the session handle.
	 */
	private void sendRDPNotification(int eventType, long param)
	{
		Intent intent = new Intent(ACTION_EVENT_FREERDP);
		intent.putExtra(EVENT_TYPE, eventType);
		intent.putExtra(EVENT_PARAM, param);
		sendBroadcast(intent);
	}

	public boolean isUrovo()
	{
		return _isUrovo;
	}

	public boolean isIdzor()
	{
		return _isIdzor;
	}
}
