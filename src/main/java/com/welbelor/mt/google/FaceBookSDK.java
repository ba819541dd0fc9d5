/*
 * Wraps the Facebook SDK so a host activity can share one local image file as a photo post, and
 * can open URLs in a browser. FB_Init must run first: it stores the activity, creates the shared
 * CallbackManager and registers the login callback. The activity must pass its results to
 * onActivityResult so that dialog and login callbacks fire. FB_SharePhoto decodes the file into a
 * bitmap, and sharePhoto builds a SharePhotoContent into a static field. sharePhotoImp then tries
 * the share dialog first, and the share API second if the current token holds publish_actions.
 * When neither path works, a publish-permission login starts and the pending action is recorded,
 * so loginCallback retries the share once login succeeds.
 */
package com.welbelor.mt.google;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceBookSDK {

    /**
     * Created in FB_Init and shared by the login callback, every ShareDialog registration and
     * onActivityResult. It is null until FB_Init runs, so calling onActivityResult before init
     * throws NullPointerException.
     */
    private static CallbackManager mCallbackManager;
    /**
     * Content built by sharePhoto and consumed by sharePhotoImp. It is set to null after a dialog
     * or API share, and it is kept while a publish login is pending so the retry can still send
     * it.
     */
    private static SharePhotoContent mSharePhotoContent;

    /**
     * Set by FB_Init; used to create share dialogs and to start the publish login.
     */
    public static Activity mActivity;
    private static String m_imagePath;

    /**
     * Tells loginCallback what to do after a successful login. Only POST_PHOTO is acted on.
     */
    private static Action mPendingAction = Action.NONE;

    public enum Action {
        NONE,
        LOGIN,
        BIND,
        UNBIND,
        POST_PHOTO,
        POST_LINK;
    }
    /**
     * This instance method writes the shared static field, so the value it sets applies to every
     * caller.
     */
    public void setPendingAction(Action pendingAction) {
        FaceBookSDK.mPendingAction = pendingAction;
    }

    /**
     * Must be called before any share, with the activity that forwards onActivityResult. The login
     * callback is registered on the same CallbackManager, so results from the publish login reach
     * loginCallback.
     */
    public static void FB_Init(Activity activity){

        Log.i("unity-android","FB_Init--- ");
        mActivity = activity;

        mCallbackManager = CallbackManager.Factory.create();

        // The init callback only logs whether the SDK reports itself initialized.
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {

                Log.i("unity-android","init facebook....");
                if (FacebookSdk.isInitialized()) {
                    Log.i("unity-android","init facebook111....");
                }
                else{
                    Log.i("unity-android","init facebook222....");
                }



            }
        });
        LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);

    }

    public static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }
    /**
     * Hands activity results to the shared CallbackManager, which dispatches them to the share and
     * login callbacks registered with it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("facebook 回调","11111111");

        getCallbackManager().onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Used by both the dialog path and the API path. It only logs the cancel, error or success
     * outcome.
     */
    private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("unity-android", "facebook取消分享");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("unity-android", "facebook分享失败，失败信息:" + error);
        }

        @Override
        public void onSuccess(Sharer.Result result) {

            Log.d("unity-android", "facebook分享成功, 结果:" + result);

        }
    };

    /**
     * A successful publish login runs the share that waited for it.
     */
    private static FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            // The pending action is reset to NONE before the retry, so a later login does not
            // share the same content again.
            if (mPendingAction == Action.POST_PHOTO) {
                mPendingAction = Action.NONE;
                sharePhotoImp();
            }
        }

        // Cancel and error leave mPendingAction at POST_PHOTO, so a later successful login from
        // any source still runs the waiting share.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    /**
     * Opens the file at imagePath, decodes it into one bitmap and shares it. If the file cannot be
     * opened, is stays null and is still passed to decodeStream.
     */
    public static void FB_SharePhoto(String imagePath){
        m_imagePath = imagePath;
        Log.i("unity-android","FB_SharePhoto---imagePath= " + imagePath);
        FileInputStream is = null;
        List<Bitmap> photos = new ArrayList<Bitmap>();

        try {
            is = new FileInputStream(imagePath);
            Log.i("unity-android","FB_SharePhoto---1111");
        } catch (FileNotFoundException e) {
            Log.d("unity-android","异常:图片路径未找到。imagePath= " + imagePath);
            e.printStackTrace();
        }
        Log.i("unity-android","FB_SharePhoto---2222");

        // The stream is closed after decoding, whether or not a bitmap was produced.
        Bitmap image = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null bitmap is only logged; it is still added to the list and shared.
        if(image == null){
            Log.i("unity-android","FB_SharePhoto---bitmap==null ");
        }

        photos.add(image);
        // Only a bitmap is passed here: no image URLs, tagged people or content link.
        sharePhoto(photos,null, null, null);

    }
    /**
     * Bitmaps take priority over imageUrls, which are used only when the bitmap list is null or
     * empty; if both are empty, the content holds no photos. For example, FB_SharePhoto passes a
     * one-item list, so one SharePhoto with a null caption is built.
     */
    private static void sharePhoto(List<Bitmap> photoBitmaps, List<String>imageUrls,
                            List<String> peopleIds, Uri pageUrl) {

        Log.i("unity-android","FB_SharePhoto---3333");

        List<SharePhoto> sharePhotos = new ArrayList<>();
        SharePhoto photo;

        if (photoBitmaps != null && photoBitmaps.size() > 0){
            for (int i = 0; i < photoBitmaps.size(); i++) {
                photo = new SharePhoto.Builder()
                        .setBitmap(photoBitmaps.get(i))
                        .setCaption(null)
                        .build();
                sharePhotos.add(photo);
            }
            Log.i("unity-android","FB_SharePhoto---44444");
        }else if (imageUrls != null && imageUrls.size() > 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                photo = new SharePhoto.Builder()
                        .setImageUrl(Uri.parse(imageUrls.get(i)))
                        .setCaption(null)
                        .build();
                sharePhotos.add(photo);
            }
            Log.i("unity-android","FB_SharePhoto---5555");
        }



        SharePhotoContent.Builder spcBuilder = new SharePhotoContent.Builder();
        spcBuilder.addPhotos(sharePhotos);
        Log.i("unity-android","FB_SharePhoto---6666");


        // The content link and people tags are set only when they are supplied.
        if (pageUrl != null) {
            spcBuilder.setContentUrl(pageUrl);
        }
        if (peopleIds != null) {
            spcBuilder.setPeopleIds(peopleIds);
        }

        mSharePhotoContent = spcBuilder.build();
        Log.i("unity-android","FB_SharePhoto---7777");

        // If neither the dialog nor the API can share, this requests publish_actions, and
        // loginCallback later calls sharePhotoImp again with the stored content.
        if (!sharePhotoImp()){
            Log.d("unity-android", "facebook缺少分享图片的权限(使用网页进行图片分享时必须在facebook后台申请权限)，启动权限申请...");
            mPendingAction = Action.POST_PHOTO;
            LoginManager.getInstance().logInWithPublishPermissions(mActivity, Arrays.asList("publish_actions"));
        }
    }

    /**
     * Returns true once the content is handed to the dialog or the API, and false when neither
     * path is available. A true result does not mean the share succeeded; that outcome arrives
     * later at shareCallback. A new dialog is created and registered on each call.
     */
    public static boolean sharePhotoImp() {

        boolean ret = false;
        ShareDialog shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(mCallbackManager, shareCallback );

        if (ShareDialog.canShow(SharePhotoContent.class)) { //安装了facebook的app的情况下则使用该方式分享
            shareDialog.show(mSharePhotoContent);
            mSharePhotoContent = null;
            ret = true;
            Log.i("unity-android","FB_SharePhoto---使用apps分享");
        } else if (hasPublishPermission()) {//没有安装facebook的app时则必须在facebook后台申请权限才能使用该方法，否则无效
            ShareApi.share(mSharePhotoContent, shareCallback);
            mSharePhotoContent = null;
            ret = true;
            Log.i("unity-android","FB_SharePhoto---使用网页分享");
        }

        return ret;
    }
    /**
     * True only when there is a current access token whose granted permissions include
     * publish_actions.
     */
    private static boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");

    }
    // Jump Other URL
    public static void JumpURL(Activity activity, String browserURL){


        Log.d("unity-android","调用了该方法JumpURL");
        // Opens browserURL with ACTION_VIEW through the given activity, so the system chooses the
        // app that handles the link.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(browserURL));
        activity.startActivity(intent);
    }

    protected void onCreate(final Bundle savedInstanceState) {



    }

}
