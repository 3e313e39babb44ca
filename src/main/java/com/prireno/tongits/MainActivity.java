/*
 * Unity host activity whose public methods forward to the clipboard, package queries, gallery
 * helpers, AlbumUtil and the Google sign-in, billing and location clients. Permission results and
 * activity results are routed by request code to AlbumUtil or GoogleAuthClient. A VIEW intent's
 * query string is captured on create and resume, then handed out once through getLaunchData. The
 * billing client exists only after InitGooglePay, so every billing entry point and lifecycle hook
 * checks it for null first.
 */
package com.prireno.tongits;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.prireno.tongits.google.GoogleAuthClient;
import com.prireno.tongits.google.GoogleBillingClient;
import com.prireno.tongits.google.GoogleLocationClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class MainActivity extends UnityPlayerActivity {

    private ClipboardManager myClipboard;
    private ClipData myClip;
    private Handler mThirdHandler;
    private GoogleBillingClient googleBilling;
    private String m_szLaunchData = "";
    /**
     * Static reference to the latest created instance, set in onCreate before the handler is built
     * from its main looper.
     */
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext=this;
        Util.LogI("UnityPlayerActivity start");
        // Clipboard writes are posted to this main-looper handler, so ClipDataToClipboard can be
        // called from any thread. msg.obj must be non-null because toString is called on it.
        mThirdHandler = new Handler(mContext.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Util.LogI("myClipboard:"+msg.obj.toString());
                try {
                    myClipboard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    String text = msg.obj.toString();
                    myClip = ClipData.newPlainText("text", text);
                    myClipboard.setPrimaryClip(myClip);
                } catch (Exception ex) {
                    Util.LogI("myClipboard  ex:" + ex.getMessage() + "  myClipboard:" + myClipboard);
                }
            }
        };

        getURLData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume from whatever getIntent returns then. A query already taken by
        // getLaunchData is restored while that intent is still a VIEW intent.
        getURLData();
        // Null until InitGooglePay runs.
        if (googleBilling != null) {
            googleBilling.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleBilling != null) {
            // DestroyGooglePay can also call destroy, so the client may receive destroy twice.
            googleBilling.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Util.LogI("onRequestPermissionsResult:requestCode=>"+requestCode+", grantResults[0]: "+(grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));

        // Only the first result is checked because each request asks for a single permission. A
        // denial or empty result does nothing.
        if (grantResults.length > 0){
            if (grantResults[0] ==PackageManager.PERMISSION_GRANTED){
                if(requestCode==AlbumUtil.REQUEST_CODE_STORAGE){
                    AlbumUtil.getInstance(this).openAlbum();


                }else if(requestCode==AlbumUtil.REQUEST_CODE_STORAGE2){

                  // Reads the flag CheckPhotoPicker stored before requesting, since the grant
                  // arrives asynchronously.
                  boolean  isCompressPicture  =  AlbumUtil.getInstance(this).isCompressPicture;

                    AlbumUtil.getInstance(this).openPhotoPicker(isCompressPicture);
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.LogI( "requestCode:" + requestCode + " resultCode :" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are dropped, so the album and sign-in handlers never see
        // RESULT_CANCELED. Any other result code is passed through unchanged.
        if(resultCode!=RESULT_CANCELED){
            if (requestCode == AlbumUtil.PHOTOHRAPH||requestCode == AlbumUtil.PHOTOZOOM|| requestCode == AlbumUtil.PHOTORESOULT){
                AlbumUtil.getInstance(this).onActivityResult( requestCode, resultCode, data);
            }else if (requestCode == GoogleAuthClient.RC_SIGN_IN) {
                GoogleAuthClient.getInstance(this).onActivityResult(requestCode, resultCode, data);
            }
        }



    }

    void getURLData() {
        Intent intent = getIntent();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            m_szLaunchData = uri.getQuery();
        }
    }

    /**
     * Read-once: a second call returns an empty string until getURLData stores a value again.
     */
    public String getLaunchData() {
        String data = m_szLaunchData;
        m_szLaunchData = "";
        return data;
    }

    public void ClipDataToClipboard(String strText){
        Message msg=new Message();
        msg.obj= strText;
        msg.what=1;
        mThirdHandler.sendMessage(msg);
    }


    public String GetClipboardText(){
        if(myClipboard==null){
            myClipboard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        }

        // if don't contain data, return empty string
        if(myClipboard.hasPrimaryClip()){
            // handle only text data: an item without text, such as a uri, gives an empty string
            ClipData.Item item = myClipboard.getPrimaryClip().getItemAt(0);
            // Only the first clip item is read.
            CharSequence text = item.getText();
            return text == null ? "" : text.toString();
        }
        else{
            // clipboard is empty
            return "";
        }
    }

    public int GetIntVersion(){
        // Falls back to 1 if the package lookup throws or returns null.
        int VersionNumber=1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                VersionNumber = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VersionNumber;
    }

    public String GetPackagerName() {
        return getPackageName();
    }

    public String GetGalleryPath() {
        File filePath;
        String fileName = "";
        // Uses the public pictures directory when external storage is mounted, otherwise the
        // current activity's internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        }else {
            filePath = new File(UnityPlayer.currentActivity.getFilesDir(), fileName);
        }

        String imagePath = filePath.getPath();
        Util.LogI("相册路径: " + imagePath);

        return imagePath;
    }


    public void RefreshGallery(String imageFileName )
    {

        // Asks the media scanner to index the file so galleries list it. The listener only logs.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{imageFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Util.LogI("RefreshGallery Finished scanning " + path);
            }
        });


    }

    //打开相册弹窗
    public void OpenPhotoDialog(boolean isCompressPicture) {
        AlbumUtil.getInstance(this).OpenPhotoDialog(isCompressPicture);

    }
    //打开相册 photoPicker
    public void OpenPhotoPicker(boolean isCompressPicture) {
        AlbumUtil.getInstance(this).CheckPhotoPicker(isCompressPicture);
    }

    //判断app应用是否在该设备上安装
    public boolean IsAppInstalled(String scheme){
        Uri strUri = Uri.parse(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW,strUri);
        // True when some activity can handle a VIEW intent for this scheme, which is what
        // OpenAppClient will start.
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        Util.LogI( "isAppInstalled: scheme: "+scheme+", intent: "+intent+", componentName: "+componentName);

        return componentName != null;
    }

    //跳转app
    public void OpenAppClient(String scheme) {
        try {
            Uri strUri = Uri.parse(scheme);
            Intent it = new Intent(Intent.ACTION_VIEW, strUri);
            startActivity(it);

        } catch (Exception ex) {
            Util.LogE("打开APP异常:" + ex.getMessage());
        }
    }
    //判断app应用是否在该设备上安装
    //按包名判断，只适合直接打开APP应用，非上面通过scheme跳转
    public boolean CheckAppInstallByPackageName(String packageName){
        boolean isAppInstalled = false;
        try {
            // getPackageInfo throws for a package that is not installed, so the catch leaves the
            // result false.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                isAppInstalled = true;
            }else{
                isAppInstalled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAppInstalled;
    }
    public boolean OpenClientAppByPackageName(String packageName){
        boolean isOpen = false;
        if(CheckAppInstallByPackageName(packageName)){
            isOpen = true;
            // Runs only after the package check succeeded, and starts the package's launch intent.
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        }
        return isOpen;
    }



    // =============Login==================
    // Sign In
    public void GoogleSignIn() {
        GoogleAuthClient.getInstance(this).SignIn();
    }

    // Sign Out
    public void GoogleSignOut() {
        GoogleAuthClient.getInstance(this).SignOut();
    }

    // Revoke Access
    public void GoogleRevokeAccess() {
        GoogleAuthClient.getInstance(this).RevokeAccess();
    }


    // =============GooglePlay==================
    // 对客户端支付SDK进行初始化
    public void InitGooglePay(){
        // Stores the client that every later billing call and onResume/onDestroy depend on.
        googleBilling = GoogleBillingClient.getInstance(getApplication(), this);
        googleBilling.create();
    }

    //开始支付流程
    public void GooglePay(String productID, String params){
        if (googleBilling != null) {
            googleBilling.Pay(productID, params);
        }
    }

    //查询历史购买
    public void QueryPurchases(){
        if (googleBilling != null) {
            googleBilling.queryPurchases();
        }
    }

    //对产品进行消耗处理
    public void ConsumePurchase(String productId, String purchaseToken ){
        if (googleBilling != null) {
            googleBilling.consumePurchase(productId, purchaseToken);
        }
    }

     //客户端支付sdk销毁资源
    public void DestroyGooglePay(){
        if (googleBilling != null) {
            googleBilling.destroy();
        }
    }

    // =============GoogleLocation==================
    // 对定位客户端进行初始化
    public void onInitPlaces(String MapsKey) {
        // Each location call gets the client afresh from getInstance with this activity.
        GoogleLocationClient.getInstance(this).onInitPlaces(MapsKey);
    }

    //获取当前位置
    public void getCurrentPlaces() {
        GoogleLocationClient.getInstance(this).getCurrentPlaces();
    }

}
