package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Stand-in for Google's Places service, which these machines lack. Its client answers from the
 * small list of places in places.csv beside this file.
 */
public final class Places {
    private static Context initializedContext;

    public static void initialize(Context context, String apiKey) {
        initializedContext = context;
    }

    public static PlacesClient createClient(Context context) {
        if (initializedContext == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(context);
    }
}
