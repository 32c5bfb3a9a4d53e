/*
 * Scans a login QR code with a custom frame view and turns its text into a chat login, guarding
 * each stage with an eight-second timeout. Each result posts a parse timeout and hands the text to
 * LoginUtils. On an error, the timeout is cancelled and control goes to onFail. On JSON, the
 * timeout is cancelled, progress is shown, a barcode or mobile login is sent to Chat, and a second
 * timeout is posted for the network. isLogin cancels that second timeout and showPage opens the
 * home page. Any timeout that fires dismisses progress and restarts the camera, and onDestroy
 * cancels both pending timeouts.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.auth.LoginBarcodeRequest;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.util.ChatCheckLogin;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.ui.dialog.HelpDialog;
import com.peldavik.qismo.chat.util.LoginUtils;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.view.qrcode.QrCodeAnalyzer;
import com.peldavik.view.qrcode.QrCodeFrameView;

import org.json.JSONObject;

public class LoginBarcodeNewActivity extends AppCompatActivity implements QrCodeAnalyzer.Action, ChatCheckLogin {
    private static final int CAMERA_PERMISSION = 1;

    private CustomProgressDialog progressDialog;
    private QrCodeFrameView frameView;
    private LoginUtils loginUtils;
    private AppCompatTextView btnHelp;
    /**
     * Milliseconds used for both the parse and the network timeouts, so each stage gets eight
     * seconds before its timeout runnable fires.
     */
    private final int delay = 8000;
    private boolean isReady = false;
    /**
     * Pending network timeout posted after a login request is sent; isLogin cancels and clears it,
     * and onDestroy cancels it if still set.
     */
    private Runnable runnableInternet;
    /**
     * Pending timeout for the parse step of the latest scan.
     */
    private Runnable runnableParse;

    /**
     * Takes the old scanner activity and finishes it, so Back from this screen does not return to
     * the old scanner.
     */
    public static void generateIntent(LoginBarcodeActivity activity) {
        activity.startActivity(new Intent(activity, LoginBarcodeNewActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_new_login_barcode);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
        } else {
            isReady = true;
        }

        setUpFrame();

        loginUtils = new LoginUtils();
        findView();
        listener();
    }

    private void setUpFrame() {
        frameView = findViewById(R.id.barcodeView);

        // Stroke width is 5 dp converted to pixels for the current display, for example 10 px at a
        // density of 2.0.
        frameView.setStokeSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics()));
        frameView.setStrokeColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // This activity's onResult and onFail implement QrCodeAnalyzer.Action, so the frame view
        // reports scan outcomes to them.
        frameView.setAction(this);
    }


    private void findView() {
        btnHelp = findViewById(R.id.btn_help);
    }

    private void listener() {
        findViewById(R.id.btn_back)
                .setOnClickListener(v -> onBackPressed());

        btnHelp.setOnClickListener(v -> {
            new HelpDialog(this).setTitle(getString(R.string.help))
                    .setDefaultContent(getString(R.string.help_description), R.color.text_description, 14)
                    .show();
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    private void startCamera() {
        // Shutting down first means every start begins from a stopped view, whether it comes from
        // onResume, onFail, a failed login or a timeout.
        stopCamera();
        frameView.startCamera();
    }

    private void stopCamera() {
        frameView.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both timeouts touch the dialog and the camera, so they are cancelled before the activity
        // goes away.
        if (runnableInternet != null) PeldavikAndroidUtil.cancelRunOnUIThread(runnableInternet);
        if (runnableParse != null) PeldavikAndroidUtil.cancelRunOnUIThread(runnableParse);
        dismissProgress();
        stopCamera();
    }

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

        Chat.getInstance().loginUser(request, this);
        // Scanning stays off while the login is pending; a failed isLogin or a timeout restarts
        // it.
        stopCamera();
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

        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //If request is cancelled, permissions string & grantResults array are empty.
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isReady = true;
            } else {
                Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void isLogin(boolean status) {
        // A successful status leaves the progress dialog up for showPage to dismiss. Either status
        // cancels the network timeout and clears the field, so onDestroy does not cancel it again.
        if (!status) {
            dismissProgress();
            startCamera();
        }

        if (runnableInternet != null) {
            PeldavikAndroidUtil.cancelRunOnUIThread(runnableInternet);
            runnableInternet = null;
        }
    }

    @Override
    public void showPage() {
        dismissProgress();
        HomePageTabActivity.generateIntentClearTask(LoginBarcodeNewActivity.this);
    }

    @Override
    public void onErrorLoginMobile(Throwable throwable) {

    }

    @Override
    public void onSuccessLoginMobile(LoginMobileModel model) {

    }

    private void showProgress() {
        progressDialog = new CustomProgressDialog(LoginBarcodeNewActivity.this);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onFail(Exception error) {
        dismissProgress();
        stopCamera();
        // An IllegalArgumentException with message token gives "token is empty, Login Failed!";
        // any other error gives the generic text.
        String message = error instanceof IllegalArgumentException ?
                error.getMessage() + " is empty, Login Failed!" :
                "Login Failed, Please Try Again!";
        printMessage(message);
        // Uses toString when the message is null, so the failure event always gets some text.
        if (error.getMessage() != null)
            ChatMultichannel.loginFailedEvent(error.getMessage());
        else ChatMultichannel.loginFailedEvent(error.toString());
        startCamera();
    }

    private void printMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(String result) {
        // Each result gets its own timeout. The callbacks capture this local, so even if a later
        // scan replaces runnableParse, an earlier callback still cancels its own timeout.
        Runnable runnableTimeOut = getRunnableTimeOut("Please Try Again!");
        PeldavikAndroidUtil.runOnUIThread(runnableTimeOut, delay);
        runnableParse = runnableTimeOut;

        loginUtils.generateToJson(
                result,
                jsonObject -> {
                    // Cancelling first keeps the parse timeout from firing while the login request
                    // is in flight.
                    PeldavikAndroidUtil.cancelRunOnUIThread(runnableTimeOut);
                    showProgress();
                    if (jsonObject.isNull(LoginUtils.LOGIN_VERSION)) oldHandleResult(jsonObject);
                    else newHandleResult(jsonObject);
                    // Covers the request for the next 8000 ms; if isLogin does not cancel it, the
                    // user sees "Time out, Please check your internet connections!" and the camera
                    // restarts.
                    runnableInternet = getRunnableTimeOut("Please check your internet connections!");
                    PeldavikAndroidUtil.runOnUIThread(runnableInternet, delay);
                },
                error -> {
                    PeldavikAndroidUtil.cancelRunOnUIThread(runnableTimeOut);
                    onFail(error);
                });
    }

    /**
     * Builds a timeout action that dismisses progress, restarts the camera and shows "Time out, "
     * plus the hint, for example "Time out, Please Try Again!" for the parse stage.
     */
    private Runnable getRunnableTimeOut(String hintMessage) {
        return () -> {
            dismissProgress();
            startCamera();
            printMessage("Time out, " + hintMessage);
            return;
        };
    }
}
