// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
