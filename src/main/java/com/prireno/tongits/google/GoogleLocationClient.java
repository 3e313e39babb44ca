/*
 * Finds the device's most likely current place with the Places SDK and reports it through
 * Util.UnitySendMessage. onInitPlaces must run first because it creates placesClient.
 * getCurrentPlaces then checks coarse-location permission and either queries at once or asks the
 * user. After a permission request nothing here runs the query again, so the caller has to call
 * getCurrentPlaces once the permission is granted.
 */
package com.prireno.tongits.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.prireno.tongits.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;

public class GoogleLocationClient {
    private PlacesClient placesClient;

    private static volatile GoogleLocationClient INSTANCE = null;
    private Activity mContent;
    /**
     * Request code passed to requestPermissions, so the host Activity can recognise the reply in
     * its permission-result callback.
     */
    public final static int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 102;


    /**
     * The first Activity passed is kept until it is destroyed (for example when it is recreated);
     * the next call's Activity then takes its place.
     */
    public static GoogleLocationClient getInstance(Activity _content) {
        if (INSTANCE == null) {
            synchronized (GoogleLocationClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GoogleLocationClient(_content);
                }
            }
        }
        if (INSTANCE.mContent.isDestroyed()) {
            INSTANCE.mContent = _content;
        }
        return INSTANCE;
    }

    private GoogleLocationClient(Activity _content) {
        this.mContent = _content;
    }

    /**
     * The SDK is initialised with the application context, while the client is created from the
     * held Activity.
     */
    public void onInitPlaces(String apiKey) {
        // 以 API 密鑰初始化 Places SDK，然後取得 PlacesClient 實例
        Places.initialize(mContent.getApplicationContext(), apiKey);
        placesClient = Places.createClient(mContent);

        Util.LogI("onInitPlaces");
    }


    public void getCurrentPlaces() {

        //-- Check Permission--
        boolean permissionAccessCoarseLocationApproved =
                mContent.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

        if (permissionAccessCoarseLocationApproved) {
            // The query runs only on this branch, which is why the lint warning on
            // findCurrentPlace below is suppressed.
            updateCurrentPlace();
        } else {
            mContent.requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    private void updateCurrentPlace() {
        // 使用跟随的Field
        List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);

        @SuppressLint("MissingPermission") final Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
        // Because the listener is registered with the Activity, the Task library drops it if that
        // Activity stops before the result arrives.
        placeResponse.addOnCompleteListener(mContent,
                new OnCompleteListener<FindCurrentPlaceResponse>() {
                    @Override
                    public void onComplete(Task<FindCurrentPlaceResponse> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            FindCurrentPlaceResponse response = task.getResult();
                            List<PlaceLikelihood> placeLikelihoods = response.getPlaceLikelihoods();
                            if (null != placeLikelihoods && placeLikelihoods.size() > 0) {
                                PlaceLikelihood maxPlaceLikelihood = placeLikelihoods.get(0);
                                double maxLikelihood = maxPlaceLikelihood.getLikelihood();

                                // Keeps the highest likelihood, and ties go to the earlier entry
                                // because the comparison is strict. For likelihoods 0.2, 0.5 and
                                // 0.5, the second place is chosen.
                                for (PlaceLikelihood placeLikelihood : placeLikelihoods) {
                                    if (placeLikelihood.getLikelihood() > maxLikelihood) {
                                        maxPlaceLikelihood = placeLikelihood;
                                        maxLikelihood = placeLikelihood.getLikelihood();
                                    }
                                }

                                Place place = maxPlaceLikelihood.getPlace();
                                String name = place.getName();
                                String address = place.getAddress();
                                double longitude = place.getLatLng().longitude;
                                double latitude = place.getLatLng().latitude;
                                Util.LogI("Location Name:" + name + " Address: " + address
                                        + " longitude:" + longitude + " latitude:" + latitude
                                );

                                // Sends longitude before latitude, then name and address. Failures
                                // send -2 for an empty or null list and -1 for a failed task or
                                // null result.
                                Util.UnitySendMessage("GetPlacesSuccess", longitude + "|" + latitude + "|" + name + "|" + address);
                            } else {
                                Util.LogE("updateCurrentPlaceFail : 获取不到位置");
                                Util.UnitySendMessage("GetPlacesFailure", "-2");
                            }
                        } else {
                            Util.LogE("updateCurrentPlaceFail Error : " + task.getException());
                            Util.UnitySendMessage("GetPlacesFailure", "-1");
                        }
                    }
                });

    }
}
