package com.prireno.tongits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

public class PlacesTest extends JobTest {

    private void find(Double latitude, Double longitude) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (latitude != null) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        }
        activity.onInitPlaces("key");
        activity.getCurrentPlaces();
        idle();
    }

    @Test
    public void withoutPermissionAsksAndGrantStartsNothing() {
        activity.onInitPlaces("key");
        activity = controller.recreate().get();
        activity.getCurrentPlaces();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nearestListedPlaceIsSent() {
        find(14.5868, 120.9810);
        assertEquals(Collections.singletonList("120.9812|14.587|National Museum of Fine Arts|Padre Burgos Ave Ermita Manila"),
                sent("GetPlacesSuccess"));
    }

    @Test
    public void farFromAllPlacesFails() {
        find(0.0, 0.0);
        assertEquals(Collections.singletonList("-2"), sent("GetPlacesFailure"));
    }

    @Test
    public void noKnownLocationFails() {
        find(null, null);
        assertEquals(Collections.singletonList("-1"), sent("GetPlacesFailure"));
    }
}
