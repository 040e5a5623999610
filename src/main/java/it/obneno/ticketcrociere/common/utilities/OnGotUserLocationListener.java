/*
 * Callback that receives a Location once one has been obtained.
 */
package it.obneno.ticketcrociere.common.utilities;

import android.location.Location;

public interface OnGotUserLocationListener {
	public void onGotUserLocation(Location location);
}
