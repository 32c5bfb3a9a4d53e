/*
 * Runs an email-and-password login screen where a spinner picks the role, and a second role adds a
 * required App ID field. Text watchers, focus listeners and the role spinner keep re-running
 * validateLogin, which enables the login button and picks the keyboard's Next or Done action. A
 * valid submit goes to presenter.login. The presenter answers through onSuccess, which starts the
 * mobile login on Chat behind a progress dialog. showPage then opens the home screen, while every
 * error path ends in showLoginFailedDialog. A tap on the title text lets the user set a custom
 * base URL through the presenter and InputBaseUrlDialog, and the App ID label's help icon opens a
 * help dialog built in code.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.ChatCheckLogin;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.KeyboardUtil;
import com.lordera.agent.util.remote.HttpErrorUtils;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.LoginEmailPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.autocompletetext.OptionAppIDsAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.ui.dialog.HelpDialog;
import com.peldavik.qismo.chat.ui.dialog.InputBaseUrlDialog;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.Objects;

import retrofit2.HttpException;

/**
 * Serves as the view for the presenter, the base-URL dialog and the App ID suggestion adapter, so
 * each of those reports results by calling the overridden methods below.
 */
public class LoginEmailActivity extends BaseActivity implements LoginEmailPresenterImpl.View,
        ChatCheckLogin, InputBaseUrlDialog.View, OptionAppIDsAdapter.View {

    private Button btnLoginEmail, btnBack;
    private ImageView ivShowOrHidePassword;
    private TextView tvLoginEmail, tvLoginEmailAppID;
    private Spinner spinnerLogin;
    private PeldavikCustomAutoCompleteText etLoginEmailAppID;
    private EditText etLoginEmailCompany, etLoginEmailPassword;
    private LoginEmailPresenterImpl presenter;
    private String[] listOfSpinner;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Index of the right-hand drawable in the array from getCompoundDrawables, which is ordered
     * left, top, right, bottom.
     */
    private static final int DRAWABLE_RIGHT = 2;
    /**
     * Stays null until the first showProgress call, and dismissProgress checks for that.
     */
    private CustomProgressDialog progressDialog;
    /**
     * These two values serve both as indexes into listOfSpinner and as the login type stored
     * through SessionManager.setLogin.
     */
    private final int TYPE_ADMIN = 0;
    private final int TYPE_AGENT = 1;

    /**
     * Starts the screen with no extras, because all state is read from the views and the session.
     */
    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, LoginEmailActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_login_email;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        // Also builds the spinner adapter that initView attaches, so initView depends on this
        // method having run first.
        presenter = new LoginEmailPresenterImpl(ChatMultichannel.getInstance().getUserRepository());
        listOfSpinner = getResources().getStringArray(R.array.spinner_login);
        spinnerAdapter = new ArrayAdapter<>(this, R.layout.item_custom_intro_spinner, listOfSpinner);
    }

    @Override
    public void findView() {
        btnBack = findViewById(R.id.btnBack);
        btnLoginEmail = findViewById(R.id.btnLoginEmail);
        spinnerLogin = findViewById(R.id.spinnerLoginEmailRolePosition);
        tvLoginEmail = findViewById(R.id.tvLoginEmail);
        tvLoginEmailAppID = findViewById(R.id.tvLoginEmailAppID);
        etLoginEmailAppID = findViewById(R.id.etLoginEmailAppID);
        etLoginEmailCompany = findViewById(R.id.etLoginEmailCompany);
        etLoginEmailPassword = findViewById(R.id.etLoginEmailPassword);
        ivShowOrHidePassword = findViewById(R.id.ivShowOrHidePassword);
    }

    @Override
    public void initView() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The presenter is attached before getAllAppIdsUser is called, so the suggestion list is
        // requested from a presenter that already has its view.
        presenter.onAttach(this);
        spinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown_intro);
        spinnerLogin.setAdapter(spinnerAdapter);
        etLoginEmailAppID.setThreshold(0);
        etLoginEmailAppID.setFocusableInTouchMode(true);
        OptionAppIDsAdapter adapterOptionAppIds = new OptionAppIDsAdapter(this, presenter.getAllAppIdsUser(), this);
        etLoginEmailAppID.setAdapter(adapterOptionAppIds);
        // Reuses the spinner's popup background so the App ID suggestion list matches the role
        // dropdown.
        etLoginEmailAppID.setDropDownBackgroundDrawable(spinnerLogin.getPopupBackground());
        etLoginEmailAppID.requestLayout();
    }

    @Override
    public void listener() {
        btnBack.setOnClickListener(v -> onBackPressed());

        // Asks the presenter to enter base-URL mode, and the presenter may answer through
        // onInputBaseUrl.
        tvLoginEmail.setOnClickListener(v -> presenter.enableInputBaseUrlMode());

        btnLoginEmail.setOnClickListener(v -> login());

        ivShowOrHidePassword.setOnClickListener(v -> setPasswordInputType());

        spinnerLogin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) spinnerLogin.getSelectedItem();
                // The mapping is inverted relative to the spinner index. Choosing listOfSpinner[0]
                // stores TYPE_AGENT (1) and hides the App ID field, while any other entry stores
                // TYPE_ADMIN (0) and shows it.
                int setLoginSelect = Objects.equals(listOfSpinner[TYPE_ADMIN], selectedItem) ? TYPE_AGENT : TYPE_ADMIN;
                // The login type is stored before showOrHideAppId, whose enableLogin call reads
                // SessionManager.isAdmin through validateLogin.
                SessionManager.setLogin(setLoginSelect);
                boolean isAdminSelected = setLoginSelect != TYPE_AGENT;
                showOrHideAppId(isAdminSelected);
                getFocusedInputAndHideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On every focus change, each field recomputes whether its keyboard action should be Next
        // or Done.
        etLoginEmailCompany.setOnFocusChangeListener((v, hasFocus) -> nextInputOrDone(((EditText) v)));

        etLoginEmailPassword.setOnFocusChangeListener((v, hasFocus) -> nextInputOrDone(((EditText) v)));

        etLoginEmailAppID.setOnFocusChangeListener((v, hasFocus) -> nextInputOrDone(((EditText) v)));

        // The label passed here names the field whose keyboard fired Done, and it is used only in
        // the empty-field message.
        etLoginEmailCompany.setOnEditorActionListener((v, actionId, event) -> onInputDone(actionId, "Email"));

        etLoginEmailPassword.setOnEditorActionListener((v, actionId, event) -> onInputDone(actionId, "Password"));

        etLoginEmailAppID.setOnEditorActionListener((v, actionId, event) -> onInputDone(actionId, "AppId"));

        // Each field gets its own watcher, and any edit re-runs enableLogin.
        etLoginEmailCompany.addTextChangedListener(getTextWatcher());

        etLoginEmailPassword.addTextChangedListener(getTextWatcher());

        etLoginEmailAppID.addTextChangedListener(getTextWatcher());

        // Opens the suggestion list on touch even with no text typed. Returning false lets normal
        // focus and cursor handling go on.
        etLoginEmailAppID.setOnTouchListener((v, event) -> {
            if (!etLoginEmailAppID.isPopupShowing()) {
                etLoginEmailAppID.showDropDown();
            }
            return false;
        });

        // Only a release over the label's right-hand icon opens the help dialog. Touches on the
        // text itself do nothing here.
        tvLoginEmailAppID.setOnTouchListener(onIconClick(val -> openHelpDialog()));
    }

    /**
     * Acts only on IME_ACTION_DONE. It returns true, which consumes the action, when login()
     * accepted the fields, and that includes the case where login() has already shown an
     * invalid-email dialog.
     */
    private boolean onInputDone(int actionId, String idField) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!login()) {
                showLoginFailedDialog(new Throwable(idField + " can't be empty!"));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns whether all required fields were filled, not whether the login was sent. With all
     * fields filled but a malformed email, it shows a dialog and still returns true.
     */
    private boolean login() {
        if (validateLogin()) {
            if (!isValidEmail()) {
                showLoginFailedDialog(new Throwable("Invalid Email Address!"));
            } else {
                String appId = etLoginEmailAppID.getText().toString();
                String email = etLoginEmailCompany.getText().toString();
                String password = etLoginEmailPassword.getText().toString();
                presenter.login(appId, email, password);
            }
            return true;
        }
        return false;
    }

    /**
     * If more than one field reports focus, the last check wins (App ID over password over email).
     */
    private void getFocusedInputAndHideKeyboard() {
        EditText editInput = null;
        if (etLoginEmailCompany.isFocused()) {
            editInput = etLoginEmailCompany;
        }
        if (etLoginEmailPassword.isFocused()) {
            editInput = etLoginEmailPassword;
        }
        if (etLoginEmailAppID.isFocused()) {
            editInput = etLoginEmailAppID;
        }
        if (editInput != null) KeyboardUtil.hideKeyboard(this, editInput);
    }

    /**
     * The field being left or entered counts as filled for itself. For example, focusing email
     * while the password is filled and App ID is GONE gives Done, but with App ID visible and
     * empty it gives Next.
     */
    private void nextInputOrDone(EditText v) {
        boolean isTextEmailFilled = v.getId() == etLoginEmailCompany.getId() || !etLoginEmailCompany.getText().toString().isEmpty();
        boolean isTextPasswordFilled = v.getId() == etLoginEmailPassword.getId() || !etLoginEmailPassword.getText().toString().isEmpty();
        boolean isTextAppIdFilled = v.getId() == etLoginEmailAppID.getId() || !etLoginEmailAppID.getText().toString().isEmpty();

        if (isTextEmailFilled && isTextPasswordFilled && (etLoginEmailAppID.getVisibility() == View.GONE || isTextAppIdFilled)) {
            v.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            v.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /**
     * Fires the action on ACTION_UP when the raw touch x is at or past the view's right edge minus
     * the width of its right-hand drawable. The TextView must have a right compound drawable set.
     */
    private View.OnTouchListener onIconClick(Action<?> action) {
        return (v, event) -> {
            TextView helpContent = ((TextView) v);
            int drawableWidth = helpContent.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
            float valueRightDrawable = v.getRight() - drawableWidth;
            if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= valueRightDrawable) {
                action.call(null);
                return true;
            }
            return false;
        };
    }

    private void openHelpDialog() {
        HelpDialog helpDialog = new HelpDialog(this);
        helpDialog.setTitle(getString(R.string.help_appId))
                .setContent(createContent())
                .show();
    }

    /**
     * Builds one title and description pair for each entry in help_appId_content_title, so the
     * description array must be at least as long as the title array.
     */
    private ViewGroup createContent() {
        // For example, at density 2.0 this is 12 px, which gives titles a 24 px bottom margin and
        // the first description a 48 px one.
        int dp6 = dpToPx(6);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, dp6, 0, dp6);

        LinearLayout lyContainer = new LinearLayout(this);
        lyContainer.setLayoutParams(layoutParams);
        lyContainer.setOrientation(LinearLayout.VERTICAL);

        String[] content_title = getResources().getStringArray(R.array.help_appId_content_title);
        String[] content_description = getResources().getStringArray(R.array.help_appId_content_description);

        for (int i = 0; i < content_title.length; i++) {
            TextView tvTitle = creteTextView(content_title[i], R.color.peldavik_system_event, 14);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentParams.setMargins(0, 0, 0, dp6 * 2);
            // This replaces the bold default typeface that creteTextView set for size 14 with the
            // semi-bold font, keeping the bold style.
            tvTitle.setTypeface(ResourcesCompat.getFont(this, R.font.inter_semi_bold), Typeface.BOLD);
            tvTitle.setLayoutParams(contentParams);

            TextView tvDescription = creteTextView(content_description[i], R.color.text_description, 12);
            if (i == 0) {
                LinearLayout.LayoutParams contentsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentsParams.setMargins(0, 0, 0, dp6 * 4);
                tvDescription.setLayoutParams(contentsParams);
            }

            lyContainer.addView(tvTitle);
            lyContainer.addView(tvDescription);
        }
        return lyContainer;
    }

    /**
     * Text size is in scaled pixels, and size 14 alone also turns on bold, which is how titles
     * differ from descriptions.
     */
    private TextView creteTextView(String title, int color, int textSize) {
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, color));
        textView.setText(title);
        textView.setTextSize(textSize);
        if (textSize == 14) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Truncates toward zero, so 6 dp at density 2.625 gives 15.75, which becomes 15 px.
     */
    private int dpToPx(float dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return (int) px;
    }

    /**
     * An input type of exactly 129 switches to 144 with the eye-off icon, and any other type
     * switches to 129 with the eye icon, so repeated taps alternate between the two values.
     */
    private void setPasswordInputType() {
        int pwdIconRes = etLoginEmailPassword.getInputType() == 129 ? R.drawable.ic_eye_off : R.drawable.ic_eye;
        int pwdInputType = etLoginEmailPassword.getInputType() == 129 ? 144 : 129;

        ivShowOrHidePassword.setImageResource(pwdIconRes);
        etLoginEmailPassword.setInputType(pwdInputType);
    }

    /**
     * The label and field are shown or hidden together, and GONE frees their layout space.
     */
    private void showOrHideAppId(boolean isAdmin) {
        int setVisibilityView = isAdmin ? View.VISIBLE : View.GONE;
        tvLoginEmailAppID.setVisibility(setVisibilityView);
        etLoginEmailAppID.setVisibility(setVisibilityView);

        if (!isAdmin) {
            // Clearing the hidden field keeps a stale App ID out of login(), and the change also
            // fires its text watcher.
            etLoginEmailAppID.setText("");
        }

        // Refreshes the button, because the role stored just before may change whether an App ID
        // is required.
        enableLogin();
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableLogin();
            }
        };
    }

    /**
     * Enables the button and picks its text color and background together, so both styles always
     * match the enabled state.
     */
    private void enableLogin() {
        boolean isEnable;
        int txtColor, bgButton;
        if (validateLogin()) {
            isEnable = true;
            txtColor = R.color.white;
            bgButton = R.drawable.bg_button_intro;
        } else {
            isEnable = false;
            txtColor = R.color.text_disable;
            bgButton = R.drawable.bg_rounded_white_select;
        }

        btnLoginEmail.setEnabled(isEnable);
        btnLoginEmail.setTextColor(ContextCompat.getColor(this, txtColor));
        btnLoginEmail.setBackground(ContextCompat.getDrawable(this, bgButton));
    }

    /**
     * Checks only that fields are non-empty, with no format check. The App ID counts as filled
     * whenever SessionManager.isAdmin() returns true.
     */
    private boolean validateLogin() {
        boolean allFieldsFilled;
        boolean isEmailFilled;
        boolean isPasswordFilled;
        boolean isAppIdFilled;

        isEmailFilled = etLoginEmailCompany.getText().length() > 0;
        isPasswordFilled = etLoginEmailPassword.getText().length() > 0;
        isAppIdFilled = SessionManager.isAdmin() || etLoginEmailAppID.getText().length() > 0;

        allFieldsFilled = isEmailFilled && isPasswordFilled && isAppIdFilled;

        return allFieldsFilled;
    }

    /**
     * Runs only after validateLogin, and matches the whole text against the platform email pattern
     * without trimming spaces.
     */
    public boolean isValidEmail() {
        String email = etLoginEmailCompany.getText().toString();
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The presenter calls this with the URLs to preview. The dialog reports back through
     * onCustomInputUrls or onInputUrlsError.
     */
    @Override
    public void onInputBaseUrl(String previewUrls) {
        InputBaseUrlDialog dialog = new InputBaseUrlDialog(this, this);
        dialog.setPreviewUrls(previewUrls).show();
    }

    /**
     * This second step runs after the presenter's login. It sends the returned URL, long-lived id
     * and App ID to Chat, and the result comes back through showPage or onErrorLoginMobile.
     */
    @Override
    public void onSuccess(String qismoUrl, String longLiveId, String appId) {
        LoginMobileRequest param = new LoginMobileRequest();
        param.setLongLiveId(longLiveId);
        param.setAppId(appId);
        param.setQismoUrl(qismoUrl);

        showProgress();
        Chat.getInstance().loginMobile(param, this);
    }

    /**
     * A null message becomes a generic "Login failed!". Otherwise only the first spinner entry,
     * which reports 1 and so equals TYPE_AGENT, keeps the raw error, and other roles pass it
     * through getErrorPayment.
     */
    @Override
    public void onError(Throwable throwable) {
        dismissProgress();
        Throwable t;
        if (throwable.getMessage() != null) {
            t = getLoginTypeSelected() == TYPE_AGENT ? throwable : getErrorPayment(throwable);
        } else {
            t = new Throwable("Login failed!");
        }
        showLoginFailedDialog(t);
    }

    @Override
    public void isLogin(boolean isLogin) {

    }

    /**
     * Returns 1 for the first entry, 2 for the second and 3 for any other. This numbering differs
     * from the 0 and 1 values stored through SessionManager.setLogin.
     */
    @Override
    public int getLoginTypeSelected() {
        String selectLogin = spinnerLogin.getSelectedItem().toString();
        if (selectLogin.equals(listOfSpinner[0])) {
            return 1;
        } else if (selectLogin.equals(listOfSpinner[1])) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public void showPage() {
        dismissProgress();
        HomePageTabActivity.generateIntentClearTask(this);
    }

    @Override
    public void onSuccessLoginMobile(LoginMobileModel model) {

    }

    /**
     * Errors from the mobile login step always go through the payment check, whatever role is
     * selected.
     */
    @Override
    public void onErrorLoginMobile(Throwable throwable) {
        dismissProgress();
        showLoginFailedDialog(getErrorPayment(throwable));
    }

    /**
     * An HttpException with code 402 or 500, or whose message contains "Payment Required", is
     * replaced with a localized message, and the original is kept as its cause. Index 0 of
     * error_payment is used for the first spinner entry and index 1 otherwise. Any other error is
     * returned unchanged.
     */
    public Throwable getErrorPayment(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            if (httpException.code() == 402 || httpException.code() == 500 || httpException.message().contains("Payment Required")) {
                String[] errorPayment = getResources().getStringArray(R.array.error_payment);
                return new Throwable(errorPayment[getLoginTypeSelected() == TYPE_AGENT ? 0 : 1], throwable);
            }
        }
        return throwable;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter so its later callbacks no longer reach this destroyed activity.
        presenter.onDetach();
    }

    /**
     * Passes the URLs entered in the dialog straight to the presenter to set as the base URL.
     */
    @Override
    public void onCustomInputUrls(String allUrl) {
        presenter.setQismoBaseUrl(allUrl);
    }

    @Override
    public void onInputUrlsError(String message) {
        showLoginFailedDialog(new Throwable(message));
    }

    /**
     * Creates a new dialog on each call and replaces the stored reference, so only the latest
     * dialog can be dismissed through dismissProgress.
     */
    private void showProgress() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * When HttpErrorUtils.validateError matches codes 400 or 401, the generic failed_login text is
     * used, and otherwise the throwable's own message is shown. The dialog is posted to the UI
     * thread so network callbacks can call this method.
     */
    private void showLoginFailedDialog(Throwable err) {
        String errorMessage = HttpErrorUtils.validateError(err, 400, 401) ? getString(R.string.failed_login) : err.getMessage();
        PeldavikAndroidUtil.runOnUIThread(() -> {
            new CustomAlertDialog(this)
                    .setButton(getString(R.string.help_close), ContextCompat.getDrawable(this, R.drawable.bg_button_intro))
                    .customInfo(3, R.drawable.ic_circle_close, "Login Failed", errorMessage);
        });
    }

    /**
     * Setting the text fires the watcher, which updates the button. Clearing focus fires the focus
     * listener and closes the suggestion list.
     */
    @Override
    public void onClickOptionItemAppIds(String appIds) {
        etLoginEmailAppID.setText(appIds);
        etLoginEmailAppID.clearFocus();
    }
}
