/*
 * Static helpers that forward location events to a compat listener. Only the list variant does any
 * work; the status, provider and GPS methods ignore their arguments.
 */
package app.location;

import android.location.Location;
import android.os.Bundle;

import androidx.core.location.LocationListenerCompat;

import java.util.List;

public final class LocationListenerBridgeKt {
  public static void notifyLocationListChanged(LocationListenerCompat compat, List locations) {
    int i = 0;
    // The size is read once, and each element is cast to Location before it is delivered. An empty
    // list makes no calls.
    for (int count = locations.size(); i < count; ++i) {
      compat.onLocationChanged((Location) locations.get(i));
    }
  }

  public static void notifyStatusChanged(LocationListenerCompat compat, String provider, int status, Bundle extras) {
  }

  public static void notifyProviderEnabled(LocationListenerCompat compat, String provider) {
  }

  public static void notifyProviderDisabled(LocationListenerCompat compat, String provider) {
  }

  public static void notifyGpsStatus(LocationListenerCompat compat, int event) {
  }
}
