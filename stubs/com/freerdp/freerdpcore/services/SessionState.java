/*
 * STAND-IN for FreeRDP's SessionState: one session of the engine stand-in LibFreeRDP, with the
 * connection's settings that its argument list is built from.
 */
package com.freerdp.freerdpcore.services;

import rs.rdp2.data.RDPSessionSettings;

public class SessionState
{
	private long instance;
	private RDPSessionSettings bookmark;

	public SessionState(long instance, RDPSessionSettings bookmark)
	{
		this.instance = instance;
		this.bookmark = bookmark;
	}

	public long getInstance()
	{
		return instance;
	}

	public void connect(LibFreeRDP.UIEventListener ui)
	{
		LibFreeRDP.setConnectionInfo(instance, bookmark);
		LibFreeRDP.connect(instance, ui);
	}
}
