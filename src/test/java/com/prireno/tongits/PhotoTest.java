package com.prireno.tongits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

public class PhotoTest extends JobTest {

    /** Launches the picker activity MainActivity started and answers its picker with a photo. */
    private AlbumPickerActivity pick(boolean choose) throws Exception {
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumPickerActivity.class.getName(), started.getComponent().getClassName());
        AlbumPickerActivity picker = Robolectric.buildActivity(AlbumPickerActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("image/*", request.intent.getType());
        Intent data = null;
        if (choose) {
            data = new Intent().setData(photo());
        }
        shadowOf(picker).receiveResult(request.intent, choose ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
        return picker;
    }

    private Uri photo() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(photo);
    }

    private static int[] savedSize() {
        List<String> paths = sent("LoadUserCustomizeHead");
        assertEquals(1, paths.size());
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        return new int[]{saved.getWidth(), saved.getHeight()};
    }

    @Test
    public void pickedPhotoIsSavedDownscaled() throws Exception {
        activity.OpenPhotoPicker(true);
        assertTrue(pick(true).isFinishing());
        assertEquals(activity.getExternalFilesDir("Pictures") + "/image.jpg", sent("LoadUserCustomizeHead").get(0));
        assertArrayEquals(new int[]{125, 100}, savedSize());

        // A second pick leaves no more files open than the first.
        int open = new File("/proc/self/fd").list().length;
        AlbumUtil.getInstance(activity).HandlePhotoUri(photo(), true);
        assertTrue(new File("/proc/self/fd").list().length <= open);
    }

    @Test
    public void compressedPickThatCantBeReadOrStoredSendsNothing() throws Exception {
        AlbumUtil.getInstance(activity).HandlePhotoUri(Uri.fromFile(new File("/missing.jpg")), true);
        ShadowContentResolver.registerProviderInternal("media", null);
        AlbumUtil.getInstance(activity).HandlePhotoUri(photo(), true);
        assertEquals(Collections.emptyList(), sent("LoadUserCustomizeHead"));
    }

    @Test
    public void pickedPhotoIsSavedWholeWithoutCompression() throws Exception {
        activity.OpenPhotoPicker(false);
        pick(true);
        assertArrayEquals(new int[]{1000, 800}, savedSize());
    }

    @Test
    public void cancelledPickSendsNothing() throws Exception {
        activity.OpenPhotoPicker(true);
        assertTrue(pick(false).isFinishing());
        assertEquals(Collections.emptyList(), sent("LoadUserCustomizeHead"));
    }

    @Test
    public void avatarDialogLeadsToPickerOrCloses() throws Exception {
        activity.OpenPhotoDialog(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please choose an avatar", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.OpenPhotoDialog(false);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(true);
        assertEquals(1000, savedSize()[0]);
    }

    @Test
    public void cameraPhotoIsCroppedThenSent() {
        AlbumUtil.getInstance(activity).openCamera();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        activity.onActivityResult(AlbumUtil.PHOTOHRAPH, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumUtil.PHOTORESOULT, crop.requestCode);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singletonList(Util.getCropUriFile().getPath()), sent("LoadUserCustomizeHead"));
    }
}
