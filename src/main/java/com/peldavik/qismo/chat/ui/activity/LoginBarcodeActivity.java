/*
 * Scans a login QR code with a ZXing camera view and turns its text into a chat login. Camera
 * permission is requested at creation, and each decoded result goes to LoginUtils. Its success
 * callback shows a progress dialog and sends either a barcode login or a mobile login to Chat,
 * depending on whether the JSON carries a login version. Login outcomes come back through the
 * ChatCheckLogin callbacks, which dismiss the dialog and then either reopen the scanner or open
 * the home page. The camera runs from onResume to onPause and is stopped whenever a login request
 * is sent.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.auth.LoginBarcodeRequest;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.util.ChatCheckLogin;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.ui.dialog.HelpDialog;
import com.peldavik.qismo.chat.ui.dialog.IntroDialog;
import com.peldavik.qismo.chat.util.LoginUtils;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class LoginBarcodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, ChatCheckLogin, IntroDialog.OpenScannerListener {
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private ZXingScannerView mScannerView;


    private CustomProgressDialog progressDialog;
    private LoginUtils loginUtils;
    private AppCompatTextView btnHelp;
    private Button btnNewScanner;

    /**
     * Gates scan handling: it becomes true once camera permission is already held, is granted at
     * the prompt, or the intro dialog asks to open the scanner.
     */
    private boolean isReady = false;

    public static void generateIntent(Context context) {
        context.startActivity(new Intent(context, LoginBarcodeActivity.class));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The permission prompt is asynchronous, so layout and listeners are set up either way;
        // scans are ignored until a grant sets isReady.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            isReady = true;
        }
        setContentView(R.layout.activity_login_barcode);
        loginUtils = new LoginUtils();
        findView();
        listener();
    }


    private void findView() {
        mScannerView = findViewById(R.id.camera_scanner);
        btnHelp = findViewById(R.id.btn_help);
        btnNewScanner = findViewById(R.id.btn_new_scanner);
    }

    private void listener() {
        findViewById(R.id.btn_back)
                .setOnClickListener(v -> onBackPressed());

        btnHelp.setOnClickListener(v -> {
            new HelpDialog(this).setTitle(getString(R.string.help))
                    .setDefaultContent(getString(R.string.help_description), R.color.text_description, 14)
                    .show();
        });

        // Opens the alternative scanner screen, which finishes this activity when it is started.
        btnNewScanner.setOnClickListener(view ->
                LoginBarcodeNewActivity.generateIntent(LoginBarcodeActivity.this));
    }


    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    private void startCamera() {
        // Because the condition is an OR of two negations, only a device matching both this
        // manufacturer and this model keeps the view's default tolerance; every other device gets
        // 0.5.
        if (!Build.MANUFACTURER.equals("Realme") || !Build.MODEL.equals("RMX2180"))
            mScannerView.setAspectTolerance(0.5f);
        mScannerView.setAutoFocus(true);
        // Routes each decoded code to handleResult; startCamera is also how this class resumes
        // scanning after a parse error or a failed login.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Without permission the result is dropped and the camera restarted, so nothing is parsed
        // until isReady is set.
        if (!isReady) {
            startCamera();
        } else
            loginUtils.generateToJson(
                    rawResult.getText(),
                    jsonObject -> {
                        showProgress();
                        // isNull is true both for a missing login version key and for an explicit
                        // JSON null, so either case takes the older barcode login; any other value
                        // takes the mobile login.
                        if (jsonObject.isNull(LoginUtils.LOGIN_VERSION)) oldHandleResult(jsonObject);
                        else newHandleResult(jsonObject);
                    },
                    this::onHandleError);
    }

    /**
     * Copies seven string fields into a barcode login request; optString yields an empty string
     * for a missing key, so absent fields are sent empty rather than failing here.
     */
    private void oldHandleResult(JSONObject jsonObject) {
        String identityToken = jsonObject.optString(LoginUtils.IDENTITY_TOKEN);
        String appId = jsonObject.optString(LoginUtils.APP_ID);
        String qismoKey = jsonObject.optString(LoginUtils.QISMO_KEY);
        String qismoToken = jsonObject.optString(LoginUtils.QISMO_TOKEN);
        String userType = jsonObject.optString(LoginUtils.USER_TYPE);
        String longLiveToken = jsonObject.optString(LoginUtils.LONG_LIVE_TOKEN);
        String qismoUrl = jsonObject.optString(LoginUtils.QISMO_URL);

        LoginBarcodeRequest request = new LoginBarcodeRequest();
        request.setAppId(appId);
        request.setIdentityToken(identityToken);
        request.setQismoToken(qismoToken);
        request.setQismoKey(qismoKey);
        request.setUserType(userType);
        request.setLongLiveToken(longLiveToken);
        request.setQismoUrl(qismoUrl);

        // The outcome arrives later through isLogin and showPage; stopping the camera keeps
        // another scan from starting a second login while this one is pending.
        Chat.getInstance().loginUser(request, this);
        mScannerView.stopCamera();
    }

    private void newHandleResult(JSONObject jsonObject) {
        String appId = jsonObject.optString(LoginUtils.APP_ID);
        String qismoUrl = jsonObject.optString(LoginUtils.QISMO_URL);
        String longLiveToken = jsonObject.optString(LoginUtils.LONG_LIVE_TOKEN);
        String loginVersion = jsonObject.optString(LoginUtils.LOGIN_VERSION);

        LoginMobileRequest request = new LoginMobileRequest();
        request.setLongLiveId(longLiveToken);
        request.setAppId(appId);
        request.setQismoUrl(qismoUrl);

        Chat.getInstance().loginMobile(request, this);

        mScannerView.stopCamera();
    }

    /**
     * Handles a failure to turn scanned text into JSON. An IllegalArgumentException with message
     * token gives the toast "token is empty, Login Failed!", and any other exception gives the
     * generic text. The failure event gets the message, or toString when the message is null, and
     * scanning then restarts.
     */
    private void onHandleError(Exception exception) {
        dismissProgress();
        mScannerView.stopCamera();
        String message = exception instanceof IllegalArgumentException ?
                exception.getMessage() + " is empty, Login Failed!" :
                "Login Failed, Please Try Again!";
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        if (exception.getMessage() != null) ChatMultichannel.loginFailedEvent(exception.getMessage());
        else ChatMultichannel.loginFailedEvent(exception.toString());
        startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //If request is cancelled, permissions string & grantResults array are empty.
        if (requestCode == ZXING_CAMERA_PERMISSION) {
            // An empty grantResults means the prompt was cancelled, which is treated like a
            // denial, so isReady stays false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isReady = true;
            } else {
                Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void isLogin(boolean status) {
        // A failed login dismisses the progress dialog and reopens the scanner. A successful
        // status dismisses it as well.
        if (!status) {
            dismissProgress();
            startCamera();
        } else {
            dismissProgress();
        }
    }

    @Override
    public void showPage() {
        // The dialog is dismissed before leaving so it does not outlive this window.
        dismissProgress();
        HomePageTabActivity.generateIntentClearTask(LoginBarcodeActivity.this);
    }

    @Override
    public void onErrorLoginMobile(Throwable throwable) {

    }

    @Override
    public void onSuccessLoginMobile(LoginMobileModel model) {

    }

    @Override
    public void onOpenScanner() {
        // Enables scanning without checking camera permission again.
        isReady = true;
    }

    private void showProgress() {
        // Each call builds a new dialog and replaces the field, so dismissProgress can reach only
        // the latest one.
        progressDialog = new CustomProgressDialog(LoginBarcodeActivity.this);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
