/*
 * Hosts a web page in a WebView for a chat room and answers the page's file-upload requests with
 * camera captures or picked files. Once the page loads, it posts the room id into the page through
 * WebViewJsUtils. When the page asks for files, the WebView's callback is parked in
 * uploadFileCallBack and a dialog offers camera image, camera video or file pick. Permission
 * checks then lead to the camera or the picker. Their results return through onActivityResult,
 * which answers that callback once with file URIs. The fields isImage and cameraFilePath carry the
 * chosen mode and capture path from openCamera to onActivityResult.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.ui.dialog.CustomUploadFilesDialog;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.util.WebViewJsUtils;
import com.peldavik.sdk.chat.core.util.PeldavikErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Subscription;

public class AppCenterWidgetContentActivity extends BaseActivity implements  PeldavikPermissionsUtil.PermissionCallbacks {

    private static final String TITLE = "title";
    /**
     * Read from the intent as a long; 0 when the extra is absent, and sent to the page after each
     * page load.
     */
    private long roomId = 0;
    private String url = "";
    private String title = "OmniForm";

    private View emptyView;
    private ProgressBar progressLoading;

    private WebView webView;

    private WebViewJsUtils webUtils;
    private SharedPreferencesAuthority sharedPref;

    /**
     * Pending WebView file-chooser callback; it is answered either with URIs or with null, and
     * then cleared so it is never answered twice.
     */
    private ValueCallback<Uri[]> uploadFileCallBack;
    private String cameraFilePath = "";
    /**
     * Set by the upload dialog before openCamera, then read again in onActivityResult to choose
     * between compressing an image and sending a video as is.
     */
    private boolean isImage = true;
    /**
     * Kept so onDestroy can unsubscribe and stop a compression result from reaching a destroyed
     * activity.
     */
    private Subscription subcritionCompreedImage;

    /**
     * The extras "id", "data" and TITLE are the keys initComponent reads back, so the two must
     * change together.
     */
    public static void generateIntent(Context context,
                                      long roomID,
                                      String data,
                                      String title) {
        Intent intent = new Intent(context, AppCenterWidgetContentActivity.class);
        intent.putExtra("id", roomID);
        intent.putExtra("data", data);
        intent.putExtra(TITLE, title);
        context.startActivity(intent);
    }
    @Override
    public int getLayout() {
        return R.layout.activity_app_center_widget_content;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        webUtils = new WebViewJsUtils();
        sharedPref = new SharedPreferencesAuthority(this);
        Intent intent = getIntent();
        if (intent != null){
            roomId = intent.getLongExtra("id", 0);
            url = intent.getStringExtra("data");
            // These assignments overwrite the field defaults even when an extra is missing, so
            // title or url can end up null here.
            title = intent.getStringExtra(TITLE);
        }
    }

    @Override
    public void findView() {
        webView = findViewById(R.id.wvAppCenter);
        progressLoading = findViewById(R.id.progressLoading);
        emptyView = findViewById(R.id.emptyView);
    }

    @Override
    public void initView() {
        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webUtils.configWith(webView);
        // loadUrl runs before listener() sets the clients, so this depends on the base class
        // calling initView before listener.
        webView.loadUrl(url);
    }

    @Override
    public void listener() {
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web navigations stay inside this WebView and other schemes go to the app that
                // handles them; returning true tells the WebView the host has already handled it.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // Parsing with URI_INTENT_SCHEME accepts intent: links. Adding
                    // CATEGORY_BROWSABLE and clearing the component and selector limits the launch
                    // to apps that accept browsable links, so the page cannot name a specific
                    // component.
                    Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    appIntent.setSelector(null);
                    startActivity(appIntent);
                } catch (Exception e) {
                    // A malformed URI or a scheme with no handler ends up here. The method still
                    // returns true, so the WebView does not try to load it either.
                    PeldavikErrorLogger.print(e);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressLoading.setVisibility(View.GONE);
                // Runs on every finished load, including in-page navigations, so the room id is
                // re-posted each time; with roomId 42 the payload is "{ roomId:  42 }".
                view.evaluateJavascript(
                        webUtils.postMessage("get-current-room",
                                "navigating-room",
                                "{ roomId:  "+ roomId + " }"
                        ), null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressLoading.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The default implementation returns false, so no new window is opened for
                // window.open or target links.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true commits the activity to calling filePathCallback later; any
                // earlier pending callback is answered with null first in setReceiver.
                setReceiver(filePathCallback);
                openDialog();
                return true;
            }
        });
    }

    private void openDialog() {
        CustomUploadFilesDialog dialog = new CustomUploadFilesDialog(this, new CustomUploadFilesDialog.ViewFileUploadDialog() {
            @Override
            public void onClickCameraImageDialog() {
                isImage = true;
                checkCameraPermission();
            }

            @Override
            public void onClickCameraVideoDialog() {
                isImage = false;
                checkCameraPermission();
            }

            @Override
            public void onClickFileDialog() {
                checkFilePermission();
            }
        });
        dialog.show();
    }

    /**
     * The WebView expects every chooser callback to be answered, so a still-pending one is
     * completed with null (meaning cancelled) before being replaced.
     */
    private void setReceiver(ValueCallback<Uri[]> fileCallback){
        if (uploadFileCallBack != null){
            uploadFileCallBack.onReceiveValue(null);
        }
        this.uploadFileCallBack = fileCallback;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_center, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.menuACW:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkCameraPermission(){
        // The request code passed here comes back in onPermissionsGranted; any code other than 2
        // leads to openCamera there.
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.CAMERA_PERMISSION))
            PeldavikPermissionsUtil.requestPermissions(this,
                    getString(R.string.peldavik_permission_request_title),
                    128,
                    PeldavikPermissionsUtil.CAMERA_PERMISSION);
        else
            openCamera();
    }

    private void checkFilePermission(){
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.FILE_PERMISSION))
            PeldavikPermissionsUtil.requestPermissions(this,
                    getString(R.string.peldavik_permission_request_title),
                    2,
                    PeldavikPermissionsUtil.FILE_PERMISSION);
        else
            pickFile();
    }

    private void pickFile() {
        MultichannelFileUtils.pickFile(this, 10);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(isImage ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                if(isImage) {
                    photoFile = PeldavikImageUtil.createImageFile();
                }else{
                    photoFile = PeldavikImageUtil.createVideoFile();
                }
                // Stored before launching so onActivityResult can find the capture. If
                // createImageFile or createVideoFile returns null, this line throws instead of
                // reaching the null check below.
                cameraFilePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                PeldavikErrorLogger.print(ex);
                Toast.makeText(this, "Failed to write temporary picture!", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is exposed through a FileProvider content URI, because the camera app
                // writes to it from another process.
                Uri photoURI = FileProvider.getUriForFile(this,
                        sharedPref.getProviderAuthorities(),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, MultichannelFileUtils.TAKE_PICTURE_REQUEST);
            }
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadFile(List<String> paths) {
        // On these early returns the callback is left pending; it is answered later by setReceiver
        // or by a non-OK result.
        if (uploadFileCallBack == null || paths == null || paths.size() == 0){
            return;
        }
        Uri[] uris = new Uri[paths.size()];
        for (int i = 0; i < paths.size(); i++){
            uris[i] = Uri.fromFile(new File(paths.get(i)));
        }
        uploadFileCallBack.onReceiveValue(uris);
        uploadFileCallBack = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == MultichannelFileUtils.REQUEST_CODE_DOC){
                // The picker returns its chosen paths in the "SELECTED_DOCS" string list.
                uploadFile(data.getStringArrayListExtra("SELECTED_DOCS"));
            } else if (requestCode == MultichannelFileUtils.TAKE_PICTURE_REQUEST){
                File imgFile = new File(cameraFilePath);
                // If the camera wrote nothing, the callback is kept and not answered here.
                if(!imgFile.exists()){
                    return;
                }
                if (!isImage) {
                    List<String> videoPath = new ArrayList<>();
                    videoPath.add(imgFile.getAbsolutePath());
                    uploadFile(videoPath);
                    return;
                }
                // Images are sent only after compression, and the compressed file's path goes to
                // the page rather than the original.
                subcritionCompreedImage = PeldavikImageUtil.compressImage(imgFile, compressed -> {
                    List<String> listStringPath = new ArrayList<>();
                    listStringPath.add(compressed.getAbsolutePath());
                    uploadFile(listStringPath);
                });
            }
        }else{
            // Any cancelled or failed result, from camera or picker, answers the page with null so
            // it can open the chooser again.
            setReceiver(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PeldavikPermissionsUtil, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        PeldavikPermissionsUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 2) {
            pickFile();
        } else {
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // just do nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subcritionCompreedImage != null){
            subcritionCompreedImage.unsubscribe();
        }
    }
}
