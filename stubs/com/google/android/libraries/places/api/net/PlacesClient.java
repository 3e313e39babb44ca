package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Places client (see Places). The device's last known location, from any
 * provider, is matched against places.csv: the places within 1 km, in the file's order, each
 * with a likelihood that falls with its distance, all of them adding up to at most 1.
 */
public class PlacesClient {
    private static final float NEAR_METERS = 1000;
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    /**
     * No location-permission check is made and the request's fields are ignored, unlike the Places
     * library, which needs that permission.
     */
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        Location device = lastKnownLocation();
        if (device == null) {
            return Tasks.forException(new IllegalStateException("No known location"));
        }
        List<Place> near = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Places.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] row = line.split(",");
                Location location = new Location("places");
                location.setLatitude(Double.parseDouble(row[2]));
                location.setLongitude(Double.parseDouble(row[3]));
                float distance = device.distanceTo(location);
                if (distance <= NEAR_METERS) {
                    near.add(new Place(row[0], row[1], new LatLng(location.getLatitude(), location.getLongitude())));
                    distances.add(distance);
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) {
            // Likelihood comes from distance alone, not from the Places service: with two places
            // 200 m and 600 m away, they get (1-0.2)/2=0.4 and (1-0.6)/2=0.2.
            likelihoods.add(new PlaceLikelihood(near.get(i), (1 - distances.get(i) / NEAR_METERS) / near.size()));
        }
        return Tasks.forResult(new FindCurrentPlaceResponse(likelihoods));
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
