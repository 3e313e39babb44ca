package com.prireno.tongits;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.providers.media.MediaProvider;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.prireno.tongits.google.GoogleAuthClient;
import com.prireno.tongits.google.GoogleBillingClient;
import com.prireno.tongits.google.GoogleLocationClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Launches MainActivity as Android does, with the process's singletons and services new. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AlbumUtil.class, GoogleAuthClient.class,
                GoogleBillingClient.class, GoogleLocationClient.class}) {
            staticField(singleton, "INSTANCE").set(null, null);
        }
        staticField(GoogleSignIn.class, "lastAccount").set(null, null);
        ((List<?>) staticField(BillingClient.class, "owned").get(null)).clear();
        BillingClient.paid = false;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        launch(new Intent(Intent.ACTION_MAIN));
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to the game's method so far. */
    protected static List<String> sent(String method) {
        String prefix = "UnitySendMessage GameManager " + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }
}
