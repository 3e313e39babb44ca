/*
 * Runs Google sign-in and reports the outcome to Unity. SignIn builds a client that requests
 * email. If an account is already signed in it is used directly; otherwise the sign-in intent is
 * launched with RC_SIGN_IN, and its result arrives only if the host activity forwards it to
 * onActivityResult. Success sends "GoogleAuthSuccess" with the id, name, email and photo joined by
 * "|". Failure sends "GoogleAuthFail" with "0" or "-1". SignOut and RevokeAccess do something only
 * after SignIn has created the client.
 */
package com.prireno.tongits.google;

import android.app.Activity;
import android.content.Intent;

import com.prireno.tongits.Util;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Process-wide singleton. The activity passed on the first call is kept until it is destroyed (for
 * example when it is recreated); the next call's activity then takes its place.
 */
public class GoogleAuthClient {

    public final static int RC_SIGN_IN = 20;

    /**
     * Used for building the client, starting the sign-in intent and scoping the revoke listener.
     */
    private Activity mContent;

    private GoogleSignInClient mSignInClient;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile GoogleAuthClient INSTANCE;

    public static GoogleAuthClient getInstance(Activity activity){
        if( INSTANCE == null ){
            synchronized (GoogleAuthClient.class){
                if( INSTANCE == null ){
                    INSTANCE = new GoogleAuthClient( activity );
                }
            }
        }
        // Runs on every call, including the first. A live activity is kept even when a different
        // one is passed.
        if (INSTANCE.mContent.isDestroyed()) {
            INSTANCE.mContent = activity;
        }
        return INSTANCE;
    }

    private GoogleAuthClient(Activity activity){
        this.mContent = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // requestCode and resultCode are not checked, so any data given here is parsed as a
        // sign-in result, and filtering on RC_SIGN_IN is left to the caller.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleGoogleSignIn(task);
    }

    public void SignIn(){
        Util.LogI("GoogleSignIn");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The client is rebuilt on every SignIn call, replacing the one that SignOut and
        // RevokeAccess use.
        mSignInClient = GoogleSignIn.getClient(mContent,gso);

        // A cached account skips the sign-in UI and goes straight to the success message.
        GoogleSignInAccount account =  GoogleSignIn.getLastSignedInAccount(mContent);
        if (account == null) {
            Util.LogI("拉取google授权");
            Intent intent = mSignInClient.getSignInIntent();
            mContent.startActivityForResult(intent,RC_SIGN_IN);
        }else{
            Util.LogI("检测到已经登录");
            handGoogleAccount(account);
        }
    }

    public void SignOut(){
        Util.LogI("GoogleSignOut");
        if(mSignInClient != null){
            mSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Logged whether or not the sign-out task succeeded.
                    Util.LogI("Google 登出成功");
                }
            });
        }
    }

    public void RevokeAccess(){
        Util.LogI("GoogleRevokeAccess ");
        if(mSignInClient != null){
            // Passing the activity scopes the listener to it, so the listener is removed when that
            // activity stops.
            mSignInClient.revokeAccess().addOnCompleteListener(mContent, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Util.LogI("Google 解除账号关联成功");
                }
            });
        }
    }

    private void handleGoogleSignIn(Task<GoogleSignInAccount> task){
        Util.LogI("handleGoogleSignIn:" + task);
        try {
            // A null or unsuccessful task sends "0". Any exception here, including one from
            // handGoogleAccount, sends "-1".
            boolean isSuccess = task != null && task.isSuccessful();
            if (isSuccess) {
                Util.LogI("google登录成功");
                GoogleSignInAccount account = task.getResult();
                handGoogleAccount(account);
            } else {
                Util.UnitySendMessage("GoogleAuthFail", "0");
            }
        } catch (Exception e) {
            Util.LogE("GoogleAuthFail : " +e.getMessage());
            Util.UnitySendMessage("GoogleAuthFail", "-1");
        }
    }

    private void handGoogleAccount(GoogleSignInAccount account){
        String personId = account.getId();
        String personName = account.getDisplayName();
        String personEmail = account.getEmail();
        // Empty rather than null when there is no photo, so the message always carries four
        // fields.
        String personPhoto = "";
        if(account.getPhotoUrl() != null){
            personPhoto = account.getPhotoUrl().toString();
        }

        Util.LogI("personId " + personId);
        Util.LogI("personName " + personName);
        Util.LogI("personEmail " + personEmail);
        Util.LogI("personPhoto " + account.getPhotoUrl() + " photoUrl " + personPhoto);
        // Concatenation writes a null field as the text "null", and a "|" inside a field is sent
        // unescaped.
        String msg = personId + "|" + personName + "|" + personEmail + "|" + personPhoto;
        Util.UnitySendMessage("GoogleAuthSuccess", msg);
    }

}
