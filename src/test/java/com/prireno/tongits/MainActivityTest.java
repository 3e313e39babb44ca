package com.prireno.tongits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends JobTest {

    @Test
    public void linkQueryReachesTheGameOnce() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.prireno.tongits://open?room=7")));
        assertEquals("room=7", activity.getLaunchData());
        assertEquals("", activity.getLaunchData());
    }

    @Test
    public void clipboardTextComesBack() {
        assertEquals("", activity.GetClipboardText());
        activity.ClipDataToClipboard("room 7");
        idle();
        assertEquals("room 7", activity.GetClipboardText());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/1")));
        assertEquals("", activity.GetClipboardText());
    }

    @Test
    public void versionAndPackageComeFromTheManifest() {
        assertEquals(12, activity.GetIntVersion());
        assertEquals("com.prireno.tongits", activity.GetPackagerName());
    }

    @Test
    public void galleryIsPublicPicturesAndSavedPictureIsScanned() {
        assertEquals(activity.getFilesDir().getPath(), activity.GetGalleryPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                activity.GetGalleryPath());
        activity.RefreshGallery("/sdcard/Pictures/shot.png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/shot.png"));
    }

    @Test
    public void otherAppsFoundAndOpenedByLinkOrPackage() {
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.IsAppInstalled("other://room"));
        assertFalse(activity.CheckAppInstallByPackageName("com.other"));
        assertFalse(activity.OpenClientAppByPackageName("com.other"));
        activity.OpenAppClient("other://room");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other";
        packages.installPackage(info);
        ComponentName main = new ComponentName("com.other", "com.other.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("other");
        packages.addIntentFilterForActivity(main, links);

        assertTrue(activity.IsAppInstalled("other://room"));
        assertTrue(activity.CheckAppInstallByPackageName("com.other"));
        activity.OpenAppClient("other://room");
        assertEquals(Uri.parse("other://room"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.OpenClientAppByPackageName("com.other"));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void permissionResultsReachTheirPart() {
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        activity.onRequestPermissionsResult(AlbumUtil.REQUEST_CODE_STORAGE2, storage, new int[0]);
        activity.onRequestPermissionsResult(AlbumUtil.REQUEST_CODE_STORAGE2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(102, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, granted);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(AlbumUtil.REQUEST_CODE_STORAGE, storage, granted);
        assertEquals(AlbumUtil.PHOTOZOOM, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Below SDK 33 CheckPhotoPicker asks first, from the live activity; the flag it stores is
        // the one the picker gets.
        activity = controller.recreate().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        AlbumUtil.getInstance(activity).CheckPhotoPicker(false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(AlbumUtil.REQUEST_CODE_STORAGE2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(AlbumUtil.REQUEST_CODE_STORAGE2, storage, granted);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(picker.getBooleanExtra("isCompress", true));
    }
}
