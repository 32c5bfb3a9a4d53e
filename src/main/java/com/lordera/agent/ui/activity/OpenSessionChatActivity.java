/*
 * Lets the user choose how to open a session chat: a first spinner picks an option, and its second
 * option reveals a template-category spinner, with each choice swapping the fragment in
 * container_content and disabling the send button. The WaRequestOpen parcel from the launching
 * intent is copied into the presenter, which fetches templates and answers through this view's
 * callbacks, such as onSessionsExist, onSessionsNotExist, onWaCredits, onShowPopupEstimation,
 * onSuccessSend and showFailedDialog. Every way out writes a result Bundle under KEY_RESULT, with
 * KEY_TYPE set to a presenter Type name and KEY_ESTIMATION or KEY_MESSAGE where there is one.
 * onCreate's order matters: the presenter must exist before the intent data is copied into it, and
 * typeSession must be read before initView picks the title.
 */
package com.lordera.agent.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.R;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.presenter.OpenSessionChatPresenter;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;
import com.lordera.agent.ui.dialog.CustomWaSessionChatDialog;
import com.lordera.agent.ui.fragment.EmptyBlankFragment;
import com.lordera.agent.ui.fragment.WaBroadcastFragment;
import com.lordera.agent.ui.fragment.WaHsm24Fragment;
import com.lordera.agent.ui.fragment.WaNotExistFragment;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

public class OpenSessionChatActivity extends AppCompatActivity implements OpenSessionChatPresenterImpl.OpenSessionChatView, UnauthorizedUtils.Listener, CustomWaSessionChatDialog.CustomWaSessionChatDialogListener {

    /**
     * KEY_RESULT names the Bundle placed in the result Intent; the other three are keys inside
     * that Bundle.
     */
    public static final String KEY_RESULT = "result", KEY_TYPE = "type", KEY_MESSAGE = "message", KEY_ESTIMATION = "estimation";
    private OpenSessionChatPresenterImpl presenter;
    private TextView tvAlert;
    private Button btnSend;
    private Spinner spinnerOpenSessionChat, spinnerSearchTemplateCategory;
    private ArrayAdapter<String> spinnerAdapter, categoryTemplateAdapter;
    /**
     * Stays OPEN_SESSION when the intent carries no request; any value other than FOLLOW_UP
     * selects index 1 of the title and alert arrays.
     */
    private WaRequestOpen.TypeSession typeSession = WaRequestOpen.TypeSession.OPEN_SESSION;

    /**
     * Packs the request as the "data" extra that getDataIntent reads back.
     */
    public static Intent generateIntent(Context context, WaRequestOpen request) {
        return new Intent(context, OpenSessionChatActivity.class)
            .putExtra("data", request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_session_chat);

        // initComponent creates the presenter that getDataIntent fills, getDataIntent sets
        // typeSession before initView uses it, and findView must run before initView and listener
        // touch the views.
        initComponent(savedInstanceState);
        getDataIntent();
        findView();
        initView();
        listener();
    }

    /**
     * Copies the request's ids, channel, template-24 flag, channel name and phone into the
     * presenter; a missing intent or extra leaves the presenter without this data and typeSession
     * at its default.
     */
    private void getDataIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        WaRequestOpen request = intent.getParcelableExtra("data");
        if (request == null) return;
        presenter.setDataForRequest(request.getId(), request.getWaUserId(),
            request.getChannelId(), request.isWaMessageTemplate24Enabled(),
            request.getChannelName(), request.getPhone());
        typeSession = request.getTypeStartSession();
    }

    private void initComponent(Bundle savedInstanceState) {
        presenter = new OpenSessionChatPresenterImpl(this, ChatMultichannel
            .getInstance().getMultichannelRepository());

        // Spinner Open Session Chat
        String[] optionsOpenSessionChat = getResources().getStringArray(R.array.open_session_chat_spinner_option);
        // Position 0 is a prompt: its dropdown row becomes a hidden zero-height TextView so it
        // cannot be picked from the list, while it can still show as the collapsed selection.
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.item_custom_spinner, optionsOpenSessionChat) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    TextView view = new TextView(getContext());
                    view.setVisibility(View.GONE);
                    view.setHeight(0);
                    return view;
                } else {
                    // Passing null instead of convertView makes a fresh row, so the hidden
                    // zero-height view returned for position 0 is never reused for a real option.
                    return super.getDropDownView(position, null, parent);
                }
            }
        };

        // Spinner Search Template Category from cbp_wa_category, excluding 'service'
        categoryTemplateAdapter = new ArrayAdapter<String>(this, R.layout.item_custom_spinner) {
            // Scratch fields overwritten on every getDropDownView call; they carry nothing between
            // calls.
            View view;
            int bgId;
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    TextView view = new TextView(getContext());
                    view.setVisibility(View.GONE);
                    view.setHeight(0);
                    return view;
                } else {
                    // The row matching the spinner's current selection gets the accent background,
                    // every other row the normal dropdown background.
                    if (position == spinnerSearchTemplateCategory.getSelectedItemPosition())
                        bgId = R.drawable.rounded_corner_accent;
                    else
                        bgId = R.drawable.bg_spinner_dropdown;

                    view = super.getDropDownView(position, null, parent);
                    view.setBackground(ContextCompat.getDrawable(getContext(), bgId));
                    return view;
                }
            }
        };
        // Index 0 is the prompt and real categories start at index 1, which getBroadcastCategory
        // relies on for the WA_HSM_24 case.
        categoryTemplateAdapter.add("Choose template category");
        for (String category : getResources().getStringArray(R.array.cbp_wa_category)) {
            // Every entry except the exact string "service" is added after the prompt with
            // CAPITALIZE_FIRST applied, so an array of three entries containing one "service"
            // gives an adapter of three items, prompt included.
            if (!category.equals("service")) categoryTemplateAdapter.add(TextUtils.capitalize(category,
                TextUtils.Config.CAPITALIZE_FIRST));
        }
    }

    private void findView() {
        tvAlert = findViewById(R.id.tvAlert);
        btnSend = findViewById(R.id.btnSend);
        spinnerOpenSessionChat = findViewById(R.id.spinnerOpenSessionChat);
        spinnerSearchTemplateCategory = findViewById(R.id.spinnerSearchTemplateCategory);
    }

    private void initView() {
        setSupportActionBar(findViewById(R.id.toolbar));

        //Title, Tv Alert
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getTextArray(R.array.open_session_chat_title)
            [typeSession == WaRequestOpen.TypeSession.FOLLOW_UP ? 0 : 1]);
        // Same index rule as the title: FOLLOW_UP takes entry 0, any other type entry 1.
        tvAlert.setText(getResources().getTextArray(R.array.open_session_chat_alert)
            [typeSession == WaRequestOpen.TypeSession.FOLLOW_UP ? 0 : 1]);

        //Spinner Open Session
        spinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerOpenSessionChat.setAdapter(spinnerAdapter);

        // Spinner Search Template Category
        categoryTemplateAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerSearchTemplateCategory.setAdapter(categoryTemplateAdapter);
    }

    private void listener() {
        findViewById(R.id.btnCancel).setOnClickListener(view -> onBackPressed());
        spinnerOpenSessionChat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt: its collapsed text is grayed, the content is cleared
                // and the category spinner hidden.
                if(position == 0) {
                    TextView textView = (TextView) parent.getChildAt(0);
                    if (textView != null)
                        textView.setTextColor(ContextCompat.getColor(OpenSessionChatActivity.this, R.color.colorGray));
                    changeWaSessionContent(null, null);
                    setVisibilitySpinnerCategory(View.GONE);
                } else if (position == 1) {
                    // The second option only reveals the category spinner; the content stays blank
                    // until a real category is chosen there.
                    setVisibilitySpinnerCategory(View.VISIBLE);
                    changeWaSessionContent(null, null);
                } else {
                    // Any later option resets the category spinner to its prompt before hiding it,
                    // so the hidden spinner keeps no category and shows the HSM 24 fragment
                    // instead.
                    spinnerSearchTemplateCategory.setSelection(0);
                    changeWaSessionContent(WaHsm24Fragment.newInstance(), WaHsm24Fragment.class.getName());
                    setVisibilitySpinnerCategory(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerSearchTemplateCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The prompt only grays its text; a real category asks the presenter for
                // templates, whose answer arrives in onSessionsExist or onSessionsNotExist.
                if (position == 0) {
                    TextView textView = (TextView) parent.getChildAt(0);
                    if (textView != null)
                        textView.setTextColor(ContextCompat.getColor(OpenSessionChatActivity.this, R.color.colorGray));
                } else setupWaBroadcast();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                changeWaSessionContent(null, null);
            }
        });
        // The chosen category goes to the presenter, which decides the next step through this
        // view's callbacks.
        btnSend.setOnClickListener(view -> presenter.sendBroadcastTemplate(getBroadcastCategory()));
    }

    /**
     * Gets the broadcast template category: the first category for the WA HSM 24 type,
     * otherwise the selected category
     * @return template category
     */
    private String getBroadcastCategory() {
        // In the WA_HSM_24 case the category spinner is hidden and reset to its prompt, so index
        // 1, the first real category, is sent instead of the selection.
        return (String) (presenter.getCurrentType() == OpenSessionChatPresenterImpl.Type.WA_HSM_24 ?
            spinnerSearchTemplateCategory.getItemAtPosition(1)
            : spinnerSearchTemplateCategory.getSelectedItem());
    }

    private void setVisibilitySpinnerCategory(int visibility) {
        findViewById(R.id.tvTemplateCategory).setVisibility(visibility);
        spinnerSearchTemplateCategory.setVisibility(visibility);
    }

    private void setupWaBroadcast() {
        // The capitalized display text of the selected item is what the presenter receives as the
        // category.
        presenter.getWaSessions(spinnerSearchTemplateCategory.getSelectedItem().toString());
    }

    @Override
    public void activatedButtonApply(boolean activated) {
        btnSend.setEnabled(activated);
        btnSend.setBackground(ContextCompat.getDrawable(this, activated ? R.drawable.bg_button
            : R.drawable.bg_button_cancel));
    }

    /**
     * A null fragment or tag falls back to EmptyBlankFragment; no back-stack entry is kept, so
     * Back leaves the activity instead of stepping through earlier content, and every swap
     * disables the send button until activatedButtonApply(true) is called again.
     */
    private void changeWaSessionContent(Fragment fragment, String fragmentTag) {
        if (fragment == null) fragment = EmptyBlankFragment.newInstance();
        if (fragmentTag == null) fragmentTag = EmptyBlankFragment.class.getName();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.container_content, fragment, fragmentTag)
            .disallowAddToBackStack()
            .commit();
        activatedButtonApply(false);
    }

    @Override
    public OpenSessionChatPresenter obtainPresenter() {
        // Throws when called before initComponent has created the presenter.
        if (presenter == null) synchronized (this) {
            if (presenter == null) throw new RuntimeException("Presenter is null, call obtain " +
                "function when initComponent");
        }
        return presenter;
    }

    @Override
    public void onSuccessSend(OpenSessionChatPresenterImpl.Type statusInitiate) {
        setActivityResult(statusInitiate, null);
        finish();
    }

    private void setActivityResult(OpenSessionChatPresenterImpl.Type statusInitiate, JsonObject result) {
        Bundle bundle = new Bundle();
        // The Type is stored by its toString name and the estimation JSON as its string form,
        // since the Bundle carries only strings here.
        bundle.putString(KEY_TYPE, statusInitiate.toString());
        if (result != null) bundle.putString(KEY_ESTIMATION, result.toString());
        sendToBundle(bundle);
    }

    private void sendToBundle(Bundle bundle) {
        // Always RESULT_OK; callers tell outcomes apart by KEY_TYPE, which also covers ERROR and
        // EMPTY.
        setResult(RESULT_OK, new Intent().putExtra(KEY_RESULT, bundle));
    }

    @Override
    public void showFailedDialog(String message) {
        // A failure is not shown here: it is returned to the caller as type ERROR with the
        // message, and the activity closes.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, OpenSessionChatPresenterImpl.Type.ERROR.toString());
        bundle.putString(KEY_MESSAGE, message);
        sendToBundle(bundle);
        finish();
    }

    @Override
    public void onSessionsExist(String categoryBroadcast, ArrayList<HsmTemplatesItem> hsmTemplatesItems) {
        // An empty template list is routed to the same not-exist fragment as a failed lookup.
        if (hsmTemplatesItems.size() > 0)
            changeWaSessionContent(WaBroadcastFragment.newInstance(categoryBroadcast, hsmTemplatesItems),
                WaBroadcastFragment.class.getName());
        else onSessionsNotExist(new Throwable("not exist"));
    }

    @Override
    public void onSessionsNotExist(Throwable throwable) {
        changeWaSessionContent(WaNotExistFragment.newInstance(), WaNotExistFragment.class.getName());
    }

    @Override
    public void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Sets the EMPTY result before the activity closes; btnCancel and the toolbar home button
        // both come through here.
        setActivityResult(OpenSessionChatPresenterImpl.Type.EMPTY, null);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnauthorizedUtils.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnauthorizedUtils.unRegister(this);
    }

    @Subscribe
    @Override
    public void onUnauthorized(UnauthorizedUtils.UnauthorizedEvent event) {
        // Under EventBus's default posting thread mode the event arrives on the poster's thread,
        // so the dialog is posted to the UI thread.
        PeldavikAndroidUtil.runOnUIThread(() -> UnauthorizedUtils.openDialog(this, event));
    }

    /*
        Wa Session Custom Dialog
     */

    @Override
    public void onWaEstimationCharge(JsonObject estimationBody) {
        // Callback from the custom dialog; the presenter chooses between showing the estimation
        // popup and sending.
        presenter.showEstimationPopupOrSend(estimationBody);
    }

    @Override
    public void onShowPopupEstimation(JsonObject result) {
        // Returns type SHOW_POPUP with the estimation JSON under KEY_ESTIMATION and closes.
        setActivityResult(OpenSessionChatPresenterImpl.Type.SHOW_POPUP, result);
        finish();
    }

    @Override
    public void onWaCredits(WaCredits waCredits, CustomWaSessionChatDialog.Initiate typeInitiate, String gupshupPrice) {
        // This activity is the dialog's listener, so its actions come back to onWaEstimationCharge
        // and onBtnWaSessionClick; the price type and price come from the presenter's state.
        CustomWaSessionChatDialog customDialog = new CustomWaSessionChatDialog(this)
            .setBtnCloseListener(this)
            .setEstimationPriceType(presenter.getPriceType(), presenter.getPrice());
        customDialog.setInitiateType(typeInitiate, gupshupPrice);
        customDialog.setWaCredits(waCredits);
        customDialog.show();
    }

    @Override
    public void onBtnWaSessionSend(JsonObject estimationBody) {

    }

    @Override
    public void onBtnWaSessionClick(WaRequestOpen.TypeSession type) {
        // The session type argument is not used; the presenter builds the result from its own
        // state.
        presenter.generateResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is detached once the activity is gone, so later responses do not reach
        // this view.
        presenter.onDetach();
    }

    @Override
    public Activity getViewClass() {
        return this;
    }
}
