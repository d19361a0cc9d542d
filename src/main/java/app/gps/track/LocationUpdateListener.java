package app.gps.track;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LocationUpdateListener implements LocationListener {
    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
        // Satellites are cleared along with the flag, since no status updates will refresh them
        // while the provider is off.
        TrackingState.gpsEnabled = false;
        TrackingState.satellites = CollectionsKt.emptyList();
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
        TrackingState.gpsEnabled = true;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        TrackingState.lastLocation = location;
        // This is the wall-clock time of receipt, which TrackingState.snapshot uses for fixAgeMs.
        // It is set after lastLocation.
        TrackingState.lastFixTime = System.currentTimeMillis();
        // Take a copy of the pending requesters before notifying them
        Iterable requesters = LocationRequester.pendingRequesters;
        // Iterating a separate copy means requesters added or removed during the callbacks below
        // do not change which ones receive this location.
        Iterable snapshot = CollectionsKt.emptyList();
        Intrinsics.checkNotNullParameter(requesters, "<this>");
        boolean isCollection = requesters instanceof Collection;
        if (isCollection) {
            Collection collection = (Collection) requesters;
            int size = collection.size();
            if (size != 0) {
                snapshot = size != 1 ? new ArrayList(collection)
                        : CollectionsKt.listOf(requesters instanceof List ? ((List) requesters).get(0) : collection.iterator().next());
            }
        } else {
            ArrayList list;
            if (isCollection) {
                list = new ArrayList((Collection) requesters);
            } else {
                list = new ArrayList();
                for (Object requester : requesters) {
                    list.add(requester);
                }
            }
            int size = list.size();
            if (size != 0) {
                snapshot = size != 1 ? list : CollectionsKt.listOf(list.get(0));
            }
        }
        // Every requester present at copy time gets this location, in the copy's order.
        Iterator it = snapshot.iterator();
        while (it.hasNext()) {
            ((Function1) it.next()).invoke(location);
        }
    }
}
