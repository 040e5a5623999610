package it.obneno.ticketcrociere.common.listener;

import it.obneno.ticketcrociere.common.utilities.ServerResponse;

/**
 * interfaccia da utilizzare per ricevere la risposta dal server
 */

public interface OnServerResponseListener {
	/**
	 * CallServerTask calls this on the UI thread, and only after a 200 response parsed into a
	 * ServerResponse.
	 */
	void onServerResponse(ServerResponse response);
}
