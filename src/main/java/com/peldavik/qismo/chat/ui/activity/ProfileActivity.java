/*
 * Shows and edits the signed-in user's profile, with extra company, industry and billing-email
 * fields for admins, a role list for users who are neither admin nor supervisor, and avatar and
 * password changes. On resume the presenter loads the user and fetches the profile, which comes
 * back through showUser and setProfile to fill the fields. An avatar goes from the camera or
 * gallery, through a square cropper, to presenter.uploadPhoto; onUploadSuccess then saves the
 * whole profile with the new avatar URL, and onProfileUpdate ends that chain. The skipReload and
 * profileRequested flags keep activity results from reloading the profile over unsaved edits.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedDataLocal;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.User;
import com.lordera.agent.data.model.profile.BillingEmail;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.dialog.CustomUploadImageDialog;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.PermissionUtil;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.ProfilePresenter;
import com.peldavik.qismo.chat.presenter.imp.ProfilePresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.RoleAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomChangePasswordDialog;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProfileActivity extends BaseActivity implements ProfilePresenter,
        CustomUploadImageDialog.ViewImageUploadDialog, CustomChangePasswordDialog.CustomChangePasswordDialogListener,
        CustomAlertDialog.CustomAlertDialogListener, PeldavikPermissionsUtil.PermissionCallbacks {

    /**
     * Request code for the camera intent, matched in onActivityResult to send the captured file to
     * the cropper.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 11;

    private EditText displayName;
    private EditText phoneNumber;
    private EditText companyName;
    /**
     * Bound to a different view for admins than for other users, and filled from the account email
     * or profile email.
     */
    private EditText userId;
    private EditText address;
    private EditText billingEmail1;
    private EditText billingEmail2;
    private EditText billingEmail3;
    private Spinner spinnerIndustry;
    private CustomProgressDialog progressDialog;
    private ImageView picture;
    private ImageView btnTakeImage;
    private Button btnSave;
    private RecyclerView rvRole;
    private CustomUploadImageDialog imageDialog;
    private CustomChangePasswordDialog customChangePasswordDialog;
    /**
     * Starts as an empty User and is replaced by showUser and onUploadSuccess; its avatar URL is
     * what saveProfile sends.
     */
    private User user;
    private UserRepository userRepository;
    /**
     * Absolute path of the file the camera writes to, kept here because the camera result is read
     * back from this field, not from the returned intent.
     */
    private String imageFilePath;
    private SharedPreferencesAuthority sharedPref;
    private ArrayAdapter spinnerAdapter;
    private RoleAdapter roleAdapter;
    private ProfilePresenterImpl presenter;
    /**
     * Set once the profile has been requested in onResume; onActivityResult copies it into
     * skipReload.
     */
    private boolean profileRequested;
    /**
     * True only between an activity result and the next onResume, which resets it to false.
     */
    private boolean skipReload;


    /**
     * Starts this screen from any context with no extras, since all data is loaded in onResume.
     */
    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_profile;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        setTitle("Profile");
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        sharedPref = new SharedPreferencesAuthority(this);
        presenter = new ProfilePresenterImpl(this, userRepository);
        roleAdapter = new RoleAdapter(this);
        progressDialog = new CustomProgressDialog(this);
        // Empty placeholder so saving and setProfile have a user before showUser replaces it.
        user = new User();

    }

    @Override
    public void findView() {
        picture = findViewById(R.id.single_avatar);
        displayName = findViewById(R.id.profile_display_name);
        btnTakeImage = findViewById(R.id.btn_take_image);
        btnSave = findViewById(R.id.btn_save);

        // The company, address, phone, billing and industry views are bound only for admins and
        // stay null otherwise, so any code that touches them checks SessionManager.isAdmin first.
        if (SessionManager.isAdmin()) {
            companyName = findViewById(R.id.profile_company_name);
            address = findViewById(R.id.profile_address);
            phoneNumber = findViewById(R.id.profile_phone_number);
            userId = findViewById(R.id.profile_admin_id);
            billingEmail1 = findViewById(R.id.profile_billing_email_1);
            billingEmail2 = findViewById(R.id.profile_billing_email_2);
            billingEmail3 = findViewById(R.id.profile_billing_email_3);
            spinnerIndustry = findViewById(R.id.profile_industry);
            findViewById(R.id.container_agent_id).setVisibility(View.GONE);
        } else {
            rvRole = findViewById(R.id.rv_role);
            userId = findViewById(R.id.profile_agent_id);
        }

    }

    @Override
    public void initView() {
        checkPermissions();
        if (SessionManager.isAdmin()) {
            spinnerAdapter = new ArrayAdapter<String>(this, R.layout.item_custom_spinner_industry,
                    presenter.getListIndustry()) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Passing null instead of convertView builds a fresh row each time, so a
                    // background set on a recycled row does not carry over to another position.
                    View view = super.getDropDownView(position, null, parent);
                    // Position 0 acts as a placeholder entry: it gets the deactivated background
                    // and loses its click listener.
                    if (position == 0) {
                        view.setSelected(false);
                        view.setOnClickListener(null);
                        view.setBackground(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.bg_spinner_dropdown_deactivated));
                    }

                    // The currently selected industry, other than the placeholder, gets the accent
                    // background; every other real entry gets the normal one.
                    if (position == spinnerIndustry.getSelectedItemPosition() && position != 0) {
                        view.setBackground(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.rounded_corner_accent));
                    } else if (position != 0) {
                        view.setBackground(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.bg_spinner_dropdown));
                    }
                    return view;
                }
            };

            spinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
            spinnerIndustry.setAdapter(spinnerAdapter);
            findViewById(R.id.container_detail_admin).setVisibility(View.VISIBLE);
            findViewById(R.id.container_role).setVisibility(View.GONE);
        } else if (SessionManager.isSpv()) {
            findViewById(R.id.container_role).setVisibility(View.GONE);

            findViewById(R.id.btn_save).setVisibility(View.GONE);
            btnSave.setVisibility(View.VISIBLE);

        } else {
            // Roles wrap across rows from the start edge, like chips.
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);

            rvRole.setLayoutManager(flexboxLayoutManager);
            rvRole.setHasFixedSize(true);
            rvRole.setAdapter(roleAdapter);
        }

    }

    private void checkPermissions() {
        // Asks for storage and camera at start-up if either is missing; 101 is the request code
        // passed to the system prompt.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!PermissionUtil.hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, 101);
        }
    }

    @Override
    public void listener() {

        btnSave.setOnClickListener(n -> {
            updateDataProfile();
        });

        findViewById(R.id.btn_profile_change_pass).setOnClickListener(view -> {
            customChangePasswordDialog = new CustomChangePasswordDialog(this, this);
            customChangePasswordDialog.show();
        });

        btnTakeImage.setOnClickListener(n -> {
            imageDialog = new CustomUploadImageDialog(this, this);
            imageDialog.show();

        });

        // Attaches the watchers that hide each "empty" hint once its field gets text.
        textOnChangeListener();


    }

    private void textOnChangeListener() {
        displayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only hides the hint; isDataProfileCompleted is what shows it again on the next
                // save attempt.
                if (s.length() > 0) {
                    findViewById(R.id.tv_full_name_empty).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Company name and phone watchers exist only for admins, because those views are unbound
        // otherwise.
        if (SessionManager.isAdmin()) {
            companyName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        findViewById(R.id.tv_company_name_empty).setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            phoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        findViewById(R.id.tv_phone_number_empty).setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Validates first and returns silently if a required field is empty, leaving the hints shown
     * by the check.
     */
    private void updateDataProfile() {
        if (!isDataProfileCompleted()) {
            return;
        }

        if (SessionManager.isAdmin()) {
            // Admin save: the user-id argument is null and the admin fields come from the form,
            // the industry as the selected spinner item's text.
            presenter.saveProfile(
                    displayName.getText().toString(),
                    user.getAvatarUrl(),
                    null,
                    address.getText().toString(),
                    spinnerIndustry.getSelectedItem().toString(),
                    phoneNumber.getText().toString(),
                    companyName.getText().toString(),
                    billingEmail1.getText().toString(),
                    billingEmail2.getText().toString(),
                    billingEmail3.getText().toString());

        } else {
            // Non-admin save sends only the name, current avatar URL and the user-id text, with
            // every admin field null.
            presenter.saveProfile(
                    displayName.getText().toString(),
                    user.getAvatarUrl(),
                    userId.getText().toString(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }

    }

    /**
     * Checks every required field rather than stopping at the first empty one, so all
     * missing-field hints appear together; admins need name, company and phone, others only the
     * name.
     */
    private boolean isDataProfileCompleted() {
        boolean isCompleted = true;
        if (SessionManager.isAdmin()) {
            if (displayName.getText().toString().equals("")) {
                findViewById(R.id.tv_full_name_empty).setVisibility(View.VISIBLE);
                isCompleted = false;
            }

            if (companyName.getText().toString().equals("")) {
                findViewById(R.id.tv_company_name_empty).setVisibility(View.VISIBLE);
                isCompleted = false;
            }

            if (phoneNumber.getText().toString().equals("")) {
                findViewById(R.id.tv_phone_number_empty).setVisibility(View.VISIBLE);
                isCompleted = false;
            }

        } else {
            if (displayName.getText().toString().equals("")) {
                findViewById(R.id.tv_full_name_empty).setVisibility(View.VISIBLE);
                isCompleted = false;
            }

        }
        return isCompleted;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume except the return from an activity result (camera, gallery or
        // cropper) once the profile has been requested, so edits made before picking are kept.
        if (!skipReload) {
            presenter.loadUser();
            presenter.getProfile();
            profileRequested = true;
        }
        skipReload = false;

    }

    @Override
    public void showUser(User user) {
        // Keeps the user both in memory and in SharedDataLocal before filling the id field.
        this.user = user;
        SharedDataLocal local = new SharedDataLocal(this);
        local.setUser(user);

        // The user id is the part of the account email after the first underscore
        String email = PeldavikCore.getPeldavikAccount().getEmail();
        // indexOf returns -1 when there is no underscore, so the index becomes 0 and the whole
        // trimmed email is used; for "abc_def@mail" the index is 4 and the text is "def@mail".
        int index = email.trim().indexOf("_") + 1;
        userId.setText(email.trim().substring(index));

    }

    @Override
    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, even a cancelled one, marks the next onResume to skip reloading
        // once the profile has been requested.
        skipReload = profileRequested;
        if (resultCode == RESULT_OK) {
            if (requestCode == MultichannelFileUtils.REQUEST_CODE_PHOTO) {
                // The gallery picker returns paths in a string list; only the first is cropped,
                // and an empty or missing list ends here.
                List<String> result = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (result == null || result.size() == 0) {
                    return;
                }
                cropImage(result.get(0));

            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                cropImage(imageFilePath);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropper's result carries the cropped file's URI; its path is what gets
                // uploaded, and success comes back through onUploadSuccess.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                String imageURI = result.getUri().getPath();
                presenter.uploadPhoto(imageURI);
            }

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = CropImage.getActivityResult(data).getError();
            Log.e("Crop Image", error.toString());
            Toast.makeText(getApplicationContext(), "Crop Image Error", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Crops to a fixed 1:1 square, resized to 200 by 200 at compress quality 50; a null or empty
     * path starts no cropper.
     */
    private void cropImage(String imageURI) {
        if (imageURI != null && !imageURI.isEmpty()) {
            CropImage.activity(Uri.fromFile(new File(imageURI)))
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setInitialCropWindowPaddingRatio(0.00f)
                    .setAutoZoomEnabled(true)
                    .setCropMenuCropButtonTitle("Crop Image")
                    .setBorderLineThickness(0f)
                    .setRequestedSize(200, 200)
                    .setOutputCompressQuality(50)
                    .start(this);
        }
    }

    @Override
    public void onClickCameraDialog() {
        // When the permission is missing this call only requests it, so the camera is not opened
        // now; the picker dialog is dismissed either way.
        if (PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
            openCamera();
        } else {
            requestCameraPermission();
        }

        imageDialog.dismiss();
    }

    @Override
    public void onClickGalleryDialog() {
        if (PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            pickImage();
        } else {
            requestFilePermission();
        }

        imageDialog.dismiss();
    }

    @Override
    public void progressDialog() {
        // Builds a new dialog each time, replacing the field that progressDialogDismiss later
        // dismisses.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    @Override
    public void progressDialogDismiss() {
        progressDialog.dismiss();
    }

    @Override
    public void setProfile(Profile profile) {
        // Without profile data nothing on screen changes.
        if (profile.getDataProfile() == null) {
            return;
        }

        // When SessionManager.isLoginNot returns true for the returned type, the presenter and
        // SessionManager are given that type before the role checks below run.
        if (SessionManager.isLoginNot(profile.getDataProfile().getType())) {
            presenter.setUser(this, profile.getDataProfile().getType());
            SessionManager.setLogin(profile.getDataProfile().getType());
        }

        ImageManager.renderLargeAvatar(profile.getDataProfile().getAvatarUrl(), picture);
        displayName.setText(profile.getDataProfile().getName());

        if (profile.getDataProfile().getAssignedAgentRoles() != null && SessionManager.isAgent()) {
            roleAdapter.setData(profile.getDataProfile().getAssignedAgentRoles());
        }

        if (SessionManager.isAdmin()) {
            companyName.setText(profile.getDataProfile().getCompanyName());
            address.setText(profile.getDataProfile().getAddress());
            phoneNumber.setText(profile.getDataProfile().getPhoneNumber());

            // The presenter maps the industry name to a spinner position; at position 0, the
            // placeholder, the shown text is turned grey.
            spinnerIndustry.setSelection(presenter.getSpinnerPosition(profile.getDataProfile().getIndustry()));
            if (spinnerIndustry.getSelectedItemPosition() == 0) {
                TextView textView = (TextView) spinnerIndustry.getSelectedView();
                textView.setTextColor(Color.parseColor("#CFCFCE"));
            }

            List<BillingEmail> listEmail = profile.getDataProfile().getBillingEmails();
            // Only the first three billing emails fill the three fields; any beyond that are not
            // shown.
            for (int i = 0; i < listEmail.size(); i++) {
                if (i == 0) {
                    billingEmail1.setText(listEmail.get(i).getEmail());

                } else if (i == 1) {
                    billingEmail2.setText(listEmail.get(i).getEmail());

                } else if (i == 2) {
                    billingEmail3.setText(listEmail.get(i).getEmail());
                }
            }
        }


        // When the server avatar differs and is present, the default image is shown first, then
        // the new avatar is drawn and copied into the in-memory user.
        if (!user.getAvatarUrl().equals(profile.getDataProfile().getAvatarUrl())
                && profile.getDataProfile().getAvatarUrl() != null) {
            picture.setImageResource(R.drawable.ic_default_avatar);
            ImageManager.renderLargeAvatar(profile.getDataProfile().getAvatarUrl(), picture);

            user.setAvatarUrl(profile.getDataProfile().getAvatarUrl());

        }

        if (!user.getName().equals(profile.getDataProfile().getName())
                && profile.getDataProfile().getName() != null) {
            displayName.setText(profile.getDataProfile().getName());

            user.setName(profile.getDataProfile().getName());
        }

        // Prefers the email-address field and falls back to the plain email; if both are empty the
        // id text from showUser stays.
        String emailAddress = profile.getDataProfile().getEmailAddress();
        if (emailAddress == null || emailAddress.equals("")) {
            emailAddress = profile.getDataProfile().getEmail();
        }

        if (emailAddress != null && !emailAddress.equals("")) {
            userId.setText(emailAddress);
        }


        // Pushes the user, with any avatar and name copied above, back to the repository as the
        // current user.
        userRepository.setCurrentUser(user);

    }


    @Override
    public void onProfileUpdate(JsonObject response) {
        // Redraws the avatar from the user set by onUploadSuccess, so a new upload shows once the
        // save completes.
        ImageManager.renderLargeAvatar(user.getAvatarUrl(), picture);
        progressDialogDismiss();
        new CustomAlertDialog(this).isSuccess("Profile has been updated");
    }

    @Override
    public void onUploadSuccess(User user) {
        this.user = user;
        updateDataProfile();
    }


    @Override
    public void onChangePasswordSuccess(JsonObject response) {
        customChangePasswordDialog.dismiss();
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        // Admins only see a success message; other users get a dialog that cannot be dismissed by
        // back or outside touch, whose close button, labelled logout, calls onBtnClickClose and
        // logs them out.
        if (SessionManager.isAdmin()) {
            customAlertDialog.isSuccess("Your password has been updated");
        } else {
            customAlertDialog.setCancelable(false);
            customAlertDialog.setCanceledOnTouchOutside(false);
            customAlertDialog.customInfo(1, R.drawable.ic_sucess, "Success",
                    "Your password has been updated, please logout your account to get access to inbox");
            customAlertDialog.setBtnCloseListener(this);
            customAlertDialog.setTextBtnClose(getString(R.string.logout));
        }
    }

    @Override
    public void onChangePasswordError(String message) {
        new CustomAlertDialog(this).isFailed("old password does not match");
    }

    private void openCamera() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only continues if some app can handle the capture intent.
        if (takePicture.resolveActivity(this.getApplication().getPackageManager()) != null) {
            File imageFile = null;

            try {
                imageFile = PeldavikImageUtil.createImageFile();
                imageFilePath = imageFile.getAbsolutePath();

            } catch (IOException e) {
                Toast.makeText(this.getApplication(), "Failed to write temporary picture!", Toast.LENGTH_SHORT).show();
            }

            if (imageFile != null) {
                // Hands the camera a content URI from FileProvider, using the authority stored in
                // shared preferences, so it can write into the app's file.
                Uri photoUri = FileProvider.getUriForFile(this.getApplication(), sharedPref.getProviderAuthorities(), imageFile);
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePicture, REQUEST_CODE_TAKE_PICTURE);
            }
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }

    }


    private void pickImage() {
        // The result comes back to onActivityResult under
        // MultichannelFileUtils.REQUEST_CODE_PHOTO.
        MultichannelFileUtils.pickMedia(this, 1, false);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Requests the camera permission through PeldavikPermissionsUtil with request code 128, and
     * only when it is still missing.
     */
    private void requestCameraPermission() {
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, getString(R.string.peldavik_permission_request_title),
                    128, PeldavikPermissionsUtil.CAMERA_PERMISSION);
        }
    }

    private void requestFilePermission() {
        if (!PeldavikPermissionsUtil.hasPermissions(this, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, getString(R.string.peldavik_permission_request_title),
                    2, PeldavikPermissionsUtil.FILE_PERMISSION);
        }
    }

    @Override
    public void onClickPasswordChange(String oldPassword, String newPassword, String confirmPassword) {
        presenter.changePassword(oldPassword, newPassword, confirmPassword);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter so its callbacks stop reaching this destroyed activity.
        presenter.onDetach();
    }

    @Override
    public void onBtnClickClose() {
        presenter.logout();
    }

}
