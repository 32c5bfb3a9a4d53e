/*
 * Drives the profile screen through its views and then checks what the server holds. Role 1 must
 * fill name, company and phone, role 2 only a name, and role 2 also gets an avatar set through
 * gallery pick, crop and upload. Each test opens the screen, edits fields with `type`, taps save,
 * waits for the "Profile has been updated" alert, then reads the profile back with `serverCall`.
 * The avatar test passes each started activity's request and result by hand, in this order:
 * profile, picker, system picker, picker, profile, crop, profile.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldavik.jupuk.JupukActivity;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** H1 and H2: the profile screen, its required fields per role, and the avatar. */
public class ProfileTest extends AppTestCase {

    @Test
    public void adminMustGiveNameCompanyAndPhone() {
        // Role 1 reads the admin profile; the fields arrive filled from the server, as the next
        // two checks show.
        ProfileActivity profile = openProfile(1);
        View root = profile.getWindow().getDecorView();
        assertEquals("Ayu Admin", text(root, R.id.profile_display_name));
        assertEquals("6281100000001", text(root, R.id.profile_phone_number));
        // Clearing all three fields before one save must show every empty-field warning at once.
        for (int id : new int[]{R.id.profile_display_name, R.id.profile_company_name, R.id.profile_phone_number}) {
            type(root, id, "");
        }
        click(profile, R.id.btn_save);
        for (int id : new int[]{R.id.tv_full_name_empty, R.id.tv_company_name_empty, R.id.tv_phone_number_empty}) {
            assertTrue(profile.findViewById(id).isShown());
        }
        type(root, R.id.profile_display_name, "Ayu Wijaya");
        type(root, R.id.profile_company_name, "Wijaya Co");
        type(root, R.id.profile_phone_number, "6281299990000");
        // The name warning hides as soon as text is typed, before any second save.
        assertFalse(profile.findViewById(R.id.tv_full_name_empty).isShown());
        click(profile, R.id.btn_save);
        waitForAlert("Profile has been updated");

        JsonObject saved = serverCall("GET", "api/v1/admin/get_profile", null).getAsJsonObject("data");
        assertEquals("Ayu Wijaya", saved.get("name").getAsString());
        assertEquals("Wijaya Co", saved.get("company_name").getAsString());
        assertEquals("6281299990000", saved.get("phone_number").getAsString());
        // Industry and billing email are never edited here, so the save must keep the values
        // already stored.
        assertEquals("Retail", saved.get("industry").getAsString());
        assertEquals("billing@demo.test", saved.getAsJsonArray("billing_emails").get(0).getAsJsonObject().get("email").getAsString());

        // A fresh screen must show the saved company, so the value comes from the server and not
        // from the first screen's views.
        ProfileActivity again = launch(ProfileActivity.class, new Intent(profile, ProfileActivity.class));
        waitUntil(() -> "Wijaya Co".equals(text(again.getWindow().getDecorView(), R.id.profile_company_name)));
    }

    @Test
    public void agentNeedsOnlyANameAndSeesTheirRoles() {
        ProfileActivity profile = openProfile(2);
        View root = profile.getWindow().getDecorView();
        RecyclerView roles = profile.findViewById(R.id.rv_role);
        // The role list fills after the screen opens, so this waits until it holds exactly one
        // row.
        waitUntil(() -> roles.getAdapter().getItemCount() == 1);
        // The admin-only block of fields stays hidden for role 2.
        assertFalse(profile.findViewById(R.id.container_detail_admin).isShown());
        type(root, R.id.profile_display_name, "");
        click(profile, R.id.btn_save);
        assertTrue(profile.findViewById(R.id.tv_full_name_empty).isShown());
        type(root, R.id.profile_display_name, "Budi Santoso");
        click(profile, R.id.btn_save);
        waitForAlert("Profile has been updated");
        assertEquals("Budi Santoso", serverCall("GET", "api/v1/agent/get_profile", null)
                .getAsJsonObject("data").get("name").getAsString());
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
        ProfileActivity profile = openProfile(2);
        // Granting media and camera access up front keeps the gallery path free of permission
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
        click(profile, R.id.btn_take_image);
        clickInDialog(R.id.btn_via_gallery);

        // Started activities are only recorded and not run, so each request is launched by hand
        // and its result passed back with `returnResult`.
        Intent pickerRequest = waitForStartedActivity();
        JupukActivity picker = launch(JupukActivity.class, pickerRequest);
        Intent systemPicker = waitForStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, systemPicker.getAction());
        // The system picker is answered with a 600 by 400 photo.
        shadowOf(picker).receiveResult(systemPicker, Activity.RESULT_OK, new Intent().setData(photo(600, 400)));
        returnResult(picker, profile, pickerRequest);
        Intent cropRequest = waitForStartedActivity();
        // The crop screen's result reaches the profile screen, which uploads the image and saves
        // the profile.
        returnResult(launch(CropImageActivity.class, cropRequest), profile, cropRequest);
        waitForAlert("Profile has been updated");

        String avatar = serverCall("GET", "api/v1/agent/get_profile", null).getAsJsonObject("data").get("avatar_url").getAsString();
        // The avatar must point into the server's `files/` path, so it is the uploaded file.
        assertTrue(avatar, avatar.startsWith(server().url() + "files/"));
        try (InputStream in = new URL(avatar).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            // The 600 by 400 photo comes back 200 by 200, which shows it was cropped square and
            // scaled before upload.
            assertEquals(200, stored.getWidth());
            assertEquals(200, stored.getHeight());
        }
    }

    /** A photo in the device's storage, as the system picker hands it out. */
    private static Uri photo(int width, int height) throws Exception {
        // A solid-colour bitmap is enough for the picker and cropper to decode.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        // The file sits in the app's own external files directory, so the `file:` URI is readable
        // by the app.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Waits for the screen to finish and hands its result to the screen that asked for it. */
    private void returnResult(Activity callee, Activity caller, Intent request) {
        // A result is final only once the callee is finishing, so the code and intent are read
        // after that.
        waitUntil(callee::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        // Runs the work the caller posts from its result handler before the test goes on.
        idle();
    }
}
