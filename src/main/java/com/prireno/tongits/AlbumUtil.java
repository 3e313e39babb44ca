/*
 * Drives avatar image selection for one activity and delivers the saved image's path to Unity
 * through Util.UnitySendMessage with "LoadUserCustomizeHead". Entry points check the API level
 * and, below 33, the storage permission. They then start AlbumPickerActivity, the legacy pick
 * intent, the camera or the crop intent. MainActivity routes permission results and activity
 * results back here by the request codes below. isCompressPicture is stored before each launch
 * because the choice is needed again when a result or permission grant arrives later. Every method
 * uses mContent, so it must be a live activity when called.
 */
package com.prireno.tongits;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class AlbumUtil {
    private static volatile AlbumUtil INSTANCE = null;
    /**
     * Activity used to show the dialog, open content streams, resolve the pictures directory and
     * start activities. getInstance replaces it once it is destroyed.
     */
    private Activity mContent;
    /**
     * MainActivity routes permission results by these two codes and activity results by the three
     * below. All of them must stay distinct from each other and from GoogleAuthClient.RC_SIGN_IN.
     */
    public static final int REQUEST_CODE_STORAGE = 100;//读写权限
    public static final int REQUEST_CODE_STORAGE2 = 101;//读写权限
    /**
     * Each activity result code picks the next step in onActivityResult. PHOTOHRAPH sends the
     * camera file to cropping, PHOTOZOOM handles the picked URI, and PHOTORESOULT reports the crop
     * file.
     */
    public static final int PHOTOHRAPH = 1;//拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果

    /**
     * Image wildcard type, used both to filter the legacy pick intent and to describe the crop
     * input.
     */
    private static final String  MIME_TYPE_IMAGE ="image/*";

    /**
     * Compression choice kept between asynchronous steps. OpenPhotoDialog, openPhotoPicker and
     * CheckPhotoPicker set it. The PHOTOZOOM result and MainActivity's REQUEST_CODE_STORAGE2 grant
     * read it.
     */
    public boolean isCompressPicture = true;


    /**
     * 获取AlbumUtil工具类单例
     *
     * @return AlbumUtil
     */
    public static AlbumUtil getInstance(Activity activity) {
        // Double-checked locking, which relies on INSTANCE being volatile. The first caller's
        // activity is kept until it is destroyed (for example when it is recreated); the next
        // caller's activity then takes its place.
        if (INSTANCE == null) {
            synchronized (AlbumUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AlbumUtil(activity);
                }
            }
        }
        if (INSTANCE.mContent.isDestroyed()) {
            INSTANCE.mContent = activity;
        }
        return INSTANCE;
    }

    private AlbumUtil(Activity activity) {
        this.mContent = activity;
    }

    /**
     * resultCode is not checked here because MainActivity drops RESULT_CANCELED before calling.
     * data is read only for PHOTOZOOM.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PHOTOHRAPH) {

            Util.LogI("onActivityResult:拍照");
            // openCamera pointed EXTRA_OUTPUT at this same camera file, so the photo is read from
            // there rather than from data.
            openPhotoCrop(Util.getCamaraUriFile()); // 裁剪图片


        } else if (requestCode == PHOTOZOOM) {
            Util.LogI("onActivityResult:读取相册缩放图片");

            Uri uri = data.getData();
            Util.LogI("uri :" + uri);

            HandlePhotoUri(uri,isCompressPicture);

        } else if (requestCode == PHOTORESOULT) {
            Util.LogI("onActivityResult:裁剪处理结果");


            // The crop output was directed to this file through EXTRA_OUTPUT in openPhotoCrop, so
            // the result intent is not read.
            Uri uri =   Util.getCropUriFile();

            Util.LogI("uri :" + uri);


            try {

                String savePath = uri.getPath();
                Util.LogI("图片上传路径: " + savePath);
                // The crop file's own path is sent, not the image.jpg path that HandlePhotoUri
                // uses.
                Util.UnitySendMessage("LoadUserCustomizeHead", savePath);

            } catch (Exception e2) {
                e2.printStackTrace();
                Util.LogI("裁剪处理结果 :" + uri);
            }
        }
    }

    /**
     * Three outcomes. With compression on API 30 or later, the image is shrunk to CropWidht by
     * CropHeight, decoded and saved with 50. With compression below 30, it is shrunk to CompWidth
     * by CompHeight and sent to cropping, and Unity hears of it later through PHOTORESOULT.
     * Without compression, the original is decoded and saved with 100. Saves always go to
     * image.jpg in the app's external pictures directory.
     */
    public void HandlePhotoUri(Uri uri, boolean isCompress) {

        String savePath = mContent.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/image.jpg";
        if (isCompress) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Uri newUri = Util.CompressBitMapUri(mContent, uri, Util.CropWidht, Util.CropHeight);
                Util.LogI("newUri :" + newUri);
                // A null result leaves the flow silent, as below API 30.
                if (newUri == null) {
                    return;
                }

                try (InputStream in = mContent.getContentResolver().openInputStream(newUri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);

                    boolean isSaveOK = Util.SaveBitmap(bitmap, savePath, 50);

                    if (isSaveOK) {
                        Util.LogI("图片上传路径: " + savePath);
                        Util.UnitySendMessage("LoadUserCustomizeHead", savePath);
                    } else {

                        Util.LogI("源图片 另存为失败 " + newUri);
                    }


                } catch (IOException e2) {
                    e2.printStackTrace();
                    Util.LogI("源图片处理异常 :" + newUri);
                }
            } else {  // 30 以下压缩后裁剪




                // Unity is not notified from this branch; only the crop result does that. A null
                // compressed URI ends the flow silently.
                Uri newUri = Util.CompressBitMapUri(mContent, uri, Util.CompWidth, Util.CompHeight);
                Util.LogI("newUri :" + newUri);
                if (newUri != null) {
                    openPhotoCrop(newUri);
                }

            }
        } else {  // 不压缩，直接保存原图


            // The picked URI is read directly, so the source must still be readable when this
            // runs.
            try (InputStream in = mContent.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);

                boolean isSaveOK = Util.SaveBitmap(bitmap, savePath, 100);

                if (isSaveOK) {
                    Util.LogI("图片上传路径: " + savePath);
                    Util.UnitySendMessage("LoadUserCustomizeHead", savePath);
                } else {
                    Util.LogI("源图片 另存为失败 " + uri);
                }


            } catch (IOException e2) {
                e2.printStackTrace();
                Util.LogI("源图片处理异常 :" + uri);
            }

        }
    }

    //打开相册对话框
    public void OpenPhotoDialog(boolean isCompressPicture1){


        // Stored before the dialog because the permission and picker steps that follow read the
        // field, not a parameter.
        isCompressPicture = isCompressPicture1;

        new AlertDialog.Builder(mContent).setTitle("Please choose an avatar")

                .setPositiveButton("Photos", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        // "Photos" continues to the permission check; "Cancel" only dismisses.
                        checkAlbumPermission();

                    }

                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create().show();


    }

    /**
     * From API 33 no storage permission is requested and AlbumPickerActivity opens at once. Below
     * 33, a missing permission is requested with REQUEST_CODE_STORAGE, and MainActivity calls
     * openAlbum on grant. An existing grant calls openAlbum directly.
     */
    void checkAlbumPermission() {
        Util.LogI("SdkVersion:" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            openPhotoPicker(isCompressPicture);


        } else {
            if (mContent.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mContent.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
            } else {
                openAlbum();
            }
        }
    }

    public void openAlbum() {

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK);

            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_IMAGE);
        }
        // The chosen image returns as PHOTOZOOM and is then passed through HandlePhotoUri.
        mContent.startActivityForResult(intent, PHOTOZOOM);
    }

    public void openCamera() {


        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // "android.media.action.IMAGE_CAPTURE"

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getCamaraUriFile());
        // The camera writes into the camera file and the result returns as PHOTOHRAPH, which
        // starts cropping.
        mContent.startActivityForResult(intent, PHOTOHRAPH);


    }

    // 裁剪
    public void openPhotoCrop(Uri uri) {

        Util.LogI("openPhotoCrop");

        Intent intent = new Intent("com.android.camera.action.CROP");
        // The read and write grants let the crop app open the source URI and write the crop file.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, MIME_TYPE_IMAGE);
        intent.putExtra("crop", "true");   //可裁剪
        intent.putExtra("aspectX", 1);  // x:y=1:1
        intent.putExtra("aspectY", 1);
        // The crop is a 1:1 square of 96 by 96 pixels.
        intent.putExtra("outputX", 96); // 输出图片大小
        intent.putExtra("outputY", 96);
        // 要是返回图片数据（byte[]），那么遇到图片过大将有可能OOM导致崩溃。
        intent.putExtra("return-data", false); //true:不返回uri，false：返回uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getCropUriFile());

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        mContent.startActivityForResult(intent, PHOTORESOULT);


    }

    /**
     * Started with startActivity, so no request code comes back. AlbumPickerActivity reads the
     * "isCompress" extra and calls HandlePhotoUri itself.
     */
    public void openPhotoPicker(boolean isCompressPicture1) {
        isCompressPicture = isCompressPicture1;

                Intent intent = new Intent(mContent, AlbumPickerActivity.class);
                intent.putExtra("isCompress", isCompressPicture);
                mContent.startActivity(intent);
    }

    /**
     * Follows the same steps as checkAlbumPermission. The difference is that it requests with
     * REQUEST_CODE_STORAGE2 and always ends in AlbumPickerActivity rather than the legacy pick
     * intent.
     */
    public void CheckPhotoPicker(boolean  isCompress) {
        isCompressPicture = isCompress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            openPhotoPicker(isCompress);


        } else {

            if (mContent.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mContent.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE2);
            } else {
                openPhotoPicker(isCompress);
            }
        }
    }


}
