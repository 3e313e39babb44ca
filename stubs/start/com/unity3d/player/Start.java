package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;

import com.android.providers.media.MediaProvider;
import com.prireno.tongits.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: the game's part and the device's part, standing in for the Unity game's scripts and
 * the phone's user. Under Robolectric it launches MainActivity as Android does (with a VIEW
 * intent when -Dlink is given), then reads lines from standard input until it ends:
 * "Method arg..." calls MainActivity's public method (or "AlbumUtil.method" on that class's
 * getInstance), as the game's scripts do through Unity; "result <file or uri> [key=value...]",
 * "cancel", "grant", "deny", "click <button text>", "location <lat> <lng>" and
 * "install <package> [scheme]" do what Android or the phone's user does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<Activity> activities = new ArrayList<>();
    /** Activities started for a result and not yet answered, each with the activity that asked. */
    private final List<Object[]> forResult = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private MainActivity main;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String link = System.getProperty("link");
        Intent launch = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activities.add(main);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                String said = perform(words);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(said);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("exception: " + cause);
            }
            startActivities();
        }
    }

    private String perform(String[] words) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "result":
            case "cancel":
                // Answers the newest unanswered request first; on Android each request is answered
                // when its own started activity finishes, in any order.
                Object[] asked = forResult.remove(forResult.size() - 1);
                ShadowActivity.IntentForResult request = (ShadowActivity.IntentForResult) asked[1];
                Intent data = null;
                if (words[0].equals("result")) {
                    data = new Intent();
                    for (String word : Arrays.copyOfRange(words, 1, words.length)) {
                        String[] pair = word.split("=", 2);
                        if (pair.length == 2) {
                            data.putExtra(pair[0], pair[1]);
                        } else {
                            data.setData(word.contains(":") ? Uri.parse(word) : Uri.fromFile(new File(word)));
                        }
                    }
                    // A camera or crop app writes its picture where EXTRA_OUTPUT asks.
                    Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (output != null && data.getData() != null) {
                        Files.copy(new File(data.getData().getPath()).toPath(), new File(output.getPath()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                shadowOf((Activity) asked[0]).receiveResult(request.intent,
                        data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                return words[0] + " delivered for request " + request.requestCode;
            case "grant":
            case "deny":
                // Android answers every request through its own dialog; here only each activity's
                // latest request can be answered, newest activity first, and each only once.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    ShadowActivity.PermissionsRequest permissions = shadowOf(activities.get(i)).getLastRequestedPermission();
                    if (permissions != null && answered.add(permissions)) {
                        boolean grant = words[0].equals("grant");
                        int[] results = new int[permissions.requestedPermissions.length];
                        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                        if (grant) {
                            shadowOf(app).grantPermissions(permissions.requestedPermissions);
                        }
                        activities.get(i).onRequestPermissionsResult(permissions.requestCode,
                                permissions.requestedPermissions, results);
                        return words[0] + " delivered for request " + permissions.requestCode;
                    }
                }
                return "no permission request";
            case "click":
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
                    if (button != null && text.equals(button.getText().toString())) {
                        button.performClick();
                        return "clicked " + text;
                    }
                }
                return "no button " + text;
            case "location":
                // Unlike a real fix, this only sets the GPS provider's last known location, which
                // is what PlacesClient reads.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
                return "location set";
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = words[1];
                shadowOf(app.getPackageManager()).installPackage(info);
                // The package holds no code: its activity only lets intents resolve, and a launch
                // of it is printed as for any other app's activity.
                ComponentName component = new ComponentName(words[1], words[1] + ".MainActivity");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
                if (words.length > 2) {
                    IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
                    links.addCategory(Intent.CATEGORY_DEFAULT);
                    links.addCategory(Intent.CATEGORY_BROWSABLE);
                    links.addDataScheme(words[2]);
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, links);
                }
                return "installed " + words[1];
            default:
                return call(words);
        }
    }

    /** Calls a public method by name and argument count, converting words to String or boolean. */
    private String call(String[] words) throws Exception {
        Object target = main;
        String name = words[0];
        if (name.contains(".")) {
            Class<?> type = Class.forName("com.prireno.tongits." + name.substring(0, name.indexOf('.')));
            target = type.getMethod("getInstance", Activity.class).invoke(null, main);
            name = name.substring(name.indexOf('.') + 1);
        }
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i + 1]) : words[i + 1];
                }
                Object value = method.invoke(target, args);
                return method.getReturnType() == void.class ? name + " returned" : name + " returned " + value;
            }
        }
        return "no method " + name + " with " + (words.length - 1) + " arguments";
    }

    /** Launches the in-app activities the app has started; the others wait for a result. */
    private void startActivities() throws ClassNotFoundException {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            ComponentName component = started.intent.getComponent();
            if (component != null && component.getPackageName().equals(main.getPackageName())) {
                activities.add(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
                        started.intent).setup().get());
                continue;
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                continue; // answered by "grant" or "deny"
            }
            // Unlike on Android, activities of other apps never run: the intent is printed, and
            // one started for a result waits for "result" or "cancel".
            System.out.println("started " + started.intent + (started.requestCode < 0 ? "" : " for request " + started.requestCode));
            if (started.requestCode >= 0) {
                // Android returns a result to the activity that started the request; here it goes
                // to the newest activity not finishing, which may be another one.
                Activity asker = main;
                for (Activity activity : activities) {
                    if (!activity.isFinishing()) {
                        asker = activity;
                    }
                }
                forResult.add(new Object[]{asker, started});
            }
        }
    }
}
