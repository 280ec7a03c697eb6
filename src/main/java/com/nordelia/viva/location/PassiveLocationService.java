/*
 * A location service with no-power priority, so it receives fixes only when other clients request
 * location updates.
 */
package com.nordelia.viva.location;

import com.google.android.gms.location.LocationRequest;

public class PassiveLocationService extends LocationService
{
	@Override
	public int getPriority()
	{
		return LocationRequest.PRIORITY_NO_POWER;
	}

    @Override
    public void onSuccess(Void aVoid) {
        super.onSuccess(aVoid);
    }
}
