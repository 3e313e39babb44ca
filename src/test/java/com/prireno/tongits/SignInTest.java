package com.prireno.tongits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

public class SignInTest extends JobTest {

    /** Answers the sign-in screen GoogleSignIn started, for request code 20. */
    private void answer(Intent account) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account);
    }

    private static Intent account() {
        return new Intent().putExtra("id", "7").putExtra("displayName", "Ann")
                .putExtra("email", "ann@example.com").putExtra("photoUrl", "http://example.com/ann.png");
    }

    @Test
    public void signInThroughTheScreenThenAtOnce() {
        activity.GoogleSignIn();
        answer(account());
        activity.GoogleSignIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        String success = "7|Ann|ann@example.com|http://example.com/ann.png";
        assertEquals(Arrays.asList(success, success), sent("GoogleAuthSuccess"));
    }

    @Test
    public void answerWithoutAccountFails() {
        activity.GoogleSignIn();
        answer(new Intent().putExtra("id", "7"));
        assertEquals(Collections.singletonList("0"), sent("GoogleAuthFail"));
    }

    @Test
    public void signOutOrRevokeShowsTheScreenAgain() {
        activity.GoogleSignIn();
        answer(account());
        activity.GoogleSignOut();
        activity.GoogleSignIn();
        answer(account());
        activity.GoogleRevokeAccess();
        idle();
        activity.GoogleSignIn();
        answer(account());
        assertEquals(3, sent("GoogleAuthSuccess").size());
    }
}
