/*
 * Static helpers that connect Android code to the Unity player. Messages go to the Unity object
 * "GameManager", and log lines use the "Unity" tag. CompressBitMapUri opens a content Uri twice:
 * once to read only the image bounds, and once to decode it at the power-of-two sample size from
 * calculateInSampleSize, before inserting the result into the media store. SaveBitmap writes JPEG
 * to a file path. getPicturesDir picks a storage directory by SDK level, and the camera and crop
 * Uris are fixed file names inside it.
 */
package com.prireno.tongits;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    private static final String UnityObjName = "GameManager";
    public static final String TAG = "Unity";



    /**
     * The object name is fixed, so `method` names a method on the Unity object "GameManager".
     */
    public static void UnitySendMessage(String method, String msg){
        UnityPlayer.UnitySendMessage(UnityObjName, method, msg);
    }

    public static void LogI(String msg){
        Log.i(TAG, msg);
    }
    public static void LogE(String msg){
        Log.e(TAG, msg);
    }

    //获取Uri的真实地址
    private static String parseUri(Context context , Uri uri){
        LogI("parseUri :" +uri);

        // A null cursor falls back to the Uri's own path; otherwise the DATA column is read from
        // the first row.
        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor == null){
            result = uri.getPath();
        }else{
            cursor.moveToFirst();
            int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    // 压缩一个Bitmap 返回 一个Uri
    public static Uri CompressBitMapUri(Context ctx ,Uri uri, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;   //只获取图片的大小
        try {
            // With inJustDecodeBounds set, this decode fills only outWidth and outHeight. The
            // stream is used up, so a second stream is opened for the real decode.
            try (InputStream boundsStream = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null,options);
            }
            options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
            // This must be cleared, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            Bitmap compBitmap;
            try (InputStream decodeStream = ctx.getContentResolver().openInputStream(uri)) {
                compBitmap = BitmapFactory.decodeStream(decodeStream,null,options);
            }
            // insertImage returns null when it saves nothing, and so does this method then.
            String savedUri = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), compBitmap, null,null);
            return savedUri == null ? null : Uri.parse(savedUri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //计算压缩比例
    public static int calculateInSampleSize( BitmapFactory.Options options,int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 when neither dimension exceeds the request, and only ever doubles, so the result
        // is a power of two.
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth){
            final int heightRatio = height/2;
            final int widthRatio = width /2;
            // Example: a 1200x1600 image with a 300x300 request gives halves of 600 and 800. At 1
            // (800, 600) and at 2 (400, 300) both still reach 300, so the size goes to 4. At 4,
            // 200 is under 300, so it returns 4 and the decode is 300x400.
            while(heightRatio/inSampleSize>=reqHeight && widthRatio/inSampleSize>=reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static final int CompWidth = 300;
    public static final int CompHeight = 300;

    public static final int CropWidht = 60;
    public static final int CropHeight = 60;


    /**
     * The output is always JPEG whatever the path's extension. An existing file is truncated and
     * overwritten. Returns false on any I/O failure, and when there is no bitmap or it can't be
     * compressed.
     */
    public static boolean SaveBitmap(Bitmap bitmap, String path, int quality)
    {
        File file = new File(path);
        try {
            // Ignoring the result is harmless, because the FileOutputStream below creates the file
            // or truncates it. A missing parent directory ends in FileNotFoundException and false.
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                LogI("SaveBitmap 创建文件");
                // A null bitmap skips compress, but the stream is still flushed and closed, which
                // leaves an empty file.
                boolean isCompressed = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                return  isCompressed;
            }
        }
        catch (FileNotFoundException e)
        {
            LogI("SaveBitmap failed1");
            e.printStackTrace();
            return false;
        }
        catch (IOException e1)
        {
            LogI("SaveBitmap failed2");
            e1.printStackTrace();
            return false;
        }
    }

    public static String getPicturesDir(){
        String MEDIA_DIR_NAME = null;
        // Android 11 and later use the public Pictures directory; earlier versions use the
        // external storage root itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            MEDIA_DIR_NAME = picPath.getAbsolutePath();

        } else {
            File picPath = Environment.getExternalStorageDirectory();
            MEDIA_DIR_NAME = picPath.getAbsolutePath();

        }

        File fileDir = new File(MEDIA_DIR_NAME);
        // The path is returned whether or not mkdirs succeeds.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return MEDIA_DIR_NAME;
    }

    /**
     * The name is fixed, so each capture replaces the last temp file. The file is not created
     * here; only its Uri is built.
     */
    public static Uri getCamaraUriFile() {
        String MEDIA_DIR_NAME = getPicturesDir();
        return Uri.fromFile(new File(MEDIA_DIR_NAME, "temp_camera.jpg"));
    }

    public static Uri getCropUriFile(){
        String MEDIA_DIR_NAME = getPicturesDir();
        return Uri.fromFile(new File(MEDIA_DIR_NAME, "temp_crop.jpg"));
    }
}
