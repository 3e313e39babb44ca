package com.prireno.tongits;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Exists only to host the system photo picker for a single image pick. It finishes itself as soon
 * as the picker returns, whether or not an image was chosen.
 */
public class AlbumPickerActivity extends AppCompatActivity {

    private boolean isCompressPicture = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, compression stays on, matching the field's initial value.
            isCompressPicture = intent.getBooleanExtra("isCompress", true);
            Util.LogI("AlbumPickerActivity getdata " + isCompressPicture);
        }
        Util.LogI("AlbumPickerActivity onCreate");
        OpenPhotoPicker();

    }

    public void OpenPhotoPicker() {

        // Registers a photo picker activity launcher in single-select mode.
        ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    finish();
                    // A null uri means the picker was closed without a choice, so nothing reaches
                    // Unity.
                    if (uri != null) {
                        Util.LogI("PhotoPicker Selected URI: " + uri + " path " + uri.getPath());
                        // If an AlbumUtil instance already exists and its activity lives,
                        // getInstance ignores this activity and saves through that one.
                        AlbumUtil.getInstance(this).HandlePhotoUri(uri,isCompressPicture );
                    } else {
                        Util.LogI("PhotoPicker no image ");
                    }
                });

        // Launch the photo picker limited to images.
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());

    }
}
