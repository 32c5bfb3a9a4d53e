/*
 * Checks QR login on both scanner screens. The classic scanner is given a decoded Result through
 * handleResult; the new scanner is given a rendered camera frame. Payloads come from the stub
 * server through payload, optionally in its legacy shape. The scanner is reached the same way a
 * user reaches it, from the splash and intro screens. Success is judged by the home screen's tab
 * count and failure by the toast and the progress dialog. The camera permission is granted on the
 * application shadow before scanning, except in the test that checks the wait for it.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.view.qrcode.QrCodeFrameView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the QR payload that the web dashboard shows, on both scanner screens. */
public class LoginBarcodeActivityTest extends AppTestCase {

    /** The payload the server makes for the account, as the camera would read it from the dashboard. */
    private static String payload(String email, String password, boolean legacy) {
        // Email and password are appended without URL encoding, so they must be query-safe. The
        // server's JSON reply, as text, is the QR content.
        return serverCall("POST", "stub/login_qr?email=" + email + "&password=" + password
                + (legacy ? "&legacy=true" : ""), null).toString();
    }

    private LoginBarcodeActivity openScanner() {
        // Each follow takes the next activity the previous one started: splash leads to intro, and
        // intro's QR button opens the scanner.
        launch(SplashActivity.class, launcherIntent());
        click(follow(IntroActivity.class), R.id.btn_login_qr_code);
        return follow(LoginBarcodeActivity.class);
    }

    private void grantCamera() {
        // Granting on the application shadow makes later permission checks by the scanner succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scannerLogsInFromVersionPayload() {
        grantCamera();
        LoginBarcodeActivity scanner = openScanner();
        // handleResult is called directly, bypassing the camera; the Result carries only the text
        // and its format.
        scanner.handleResult(new Result(payload(AGENT, "agent123", false), null, null, BarcodeFormat.QR_CODE));
        HomePageTabActivity home = follow(HomePageTabActivity.class);
        // The agent's home has two tabs. Reaching that count shows the login finished and the home
        // screen built its tabs.
        waitUntil(() -> ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 2);
    }

    /** A code whose identity token has expired: the progress closes so the user can scan again. */
    @Test
    public void refusedScanClosesTheProgress() {
        grantCamera();
        LoginBarcodeActivity scanner = openScanner();
        JsonObject old = JsonParser.parseString(payload(AGENT, "agent123", true)).getAsJsonObject();
        // The legacy payload is kept as it is except for an identity token the server refuses.
        old.addProperty("identity_token", "expired-token");
        scanner.handleResult(new Result(old.toString(), null, null, BarcodeFormat.QR_CODE));
        // String.valueOf turns a null (no toast yet) into "null" so startsWith can be called. Only
        // the prefix is fixed because the server's reason follows it.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login Failed, "));
        // idle runs the pending dismissal before the dialog state is read.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newScannerLogsInFromLegacyPayloadInACameraFrame() throws Exception {
        grantCamera();
        click(openScanner(), R.id.btn_new_scanner);
        LoginBarcodeNewActivity scanner = follow(LoginBarcodeNewActivity.class);
        // The legacy payload is encoded into a 400 by 400 module matrix, the same size as the
        // frame painted below.
        BitMatrix matrix = new QRCodeWriter().encode(payload(SPV, "spv123", true), BarcodeFormat.QR_CODE, 400, 400);
        Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            // Each set module becomes an opaque black pixel and each unset one opaque white, so
            // the frame looks like a camera image of the code.
            for (int x = 0; x < 400; x++) frame.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ((QrCodeFrameView) scanner.findViewById(R.id.barcodeView)).onFrame(frame);
        HomePageTabActivity home = follow(HomePageTabActivity.class);
        // The supervisor account lands on a home with four tabs, against the agent's two.
        waitUntil(() -> ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 4);
    }

    /** Scans wait for the camera permission; a payload without a required key names it. */
    @Test
    public void scansWaitForCameraPermissionAndMissingKeyIsNamed() {
        // No grantCamera here, so the scanner starts without the permission and asks for it.
        LoginBarcodeActivity scanner = openScanner();
        // The quotes are part of the match, so only the key is renamed and a value containing the
        // text stays untouched.
        String noQismoToken = payload(AGENT, "agent123", true).replace("\"qismo_token\"", "\"token\"");
        Result scan = new Result(noQismoToken, null, null, BarcodeFormat.QR_CODE);
        scanner.handleResult(scan);
        idle();
        // While the permission is missing the scan is not processed, so not even an error toast
        // appears.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The request the activity made at start is answered with its own request code, as the
        // system would.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        grantCamera();
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        scanner.handleResult(scan);
        idle();
        // Once permission is granted, the same scan is processed and the missing key is named in
        // the toast.
        assertEquals("qismo_token is empty, Login Failed!", ShadowToast.getTextOfLatestToast());
    }
}
