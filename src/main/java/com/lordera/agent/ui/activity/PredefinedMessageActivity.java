/*
 * Shows a room's predefined messages, narrows them by search text, and returns the picked one to
 * the caller. The room id and URL come from the intent, and initView gives the URL and this app's
 * version name to the presenter before any fetch. onResume loads the list when the adapter is
 * empty; typing clears the list and schedules a filtered fetch one second after the last change,
 * and the presenter answers through onPredefinedDataReady or showError. Tapping a row stores it
 * and activates the send button, which asks the presenter to build the comment returned by
 * postMessage.
 */
package com.lordera.agent.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.R;
import com.lordera.agent.data.model.predefinedMessage.PredefinedResponse;
import com.lordera.agent.presenter.impl.PredefinedPresenterImpl;
import com.lordera.agent.ui.adapter.PredefinedAdapter;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Picks a predefined message for a room and returns it as a PeldavikComment under "PREDEFINED" with
 * RESULT_OK.
 */
public class PredefinedMessageActivity extends AppCompatActivity implements
        PredefinedAdapter.OnItemPredefinedClickListener, PredefinedPresenterImpl.PredefinedPresenter,
        UnauthorizedUtils.Listener {

    private PeldavikCustomAutoCompleteText searchForm;
    private PredefinedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView loadData, emptyText;
    private RecyclerView rv;
    private Button btnSend;
    private Button btnCancel;
    /**
     * Stays 0 when the intent has no "id" extra.
     */
    private int roomId = 0;
    private String predefinedUrl;
    /**
     * The last tapped item; null until onPredefinedClick runs.
     */
    private PredefinedResponse predefinedsItem;
    private PredefinedPresenterImpl presenter;

    public static Intent generateIntent(Context context, long roomId, String predefinedUrl) {
        Intent intent = new Intent(context, PredefinedMessageActivity.class);
        intent.putExtra("id", roomId);
        intent.putExtra("data", predefinedUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predefined_message);

        initComponent();
        findView();
        initView();
        listener();
    }

    private void initComponent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The long extra is narrowed to int by the cast.
            roomId = (int) intent.getLongExtra("id", 0);
            predefinedUrl = intent.getStringExtra("data");
        }
        presenter = new PredefinedPresenterImpl(this);
        adapter = new PredefinedAdapter(this, this);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    }

    private void findView() {
        searchForm = findViewById(R.id.form_search_predefined);
        rv = findViewById(R.id.rv_predefined);
        loadData = findViewById(R.id.tv_load_data);
        btnSend = findViewById(R.id.btn_send);
        btnCancel = findViewById(R.id.btnCancel);
        emptyText = findViewById(R.id.tv_predefined_empty);
    }

    private void initView() {
        setSupportActionBar(findViewById(R.id.toolbar));

        // The config must be set here, since onResume fetches right after onCreate.
        presenter.setConfig(predefinedUrl, getCurrentVersion());
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);

        rv.setItemAnimator(null);
        rv.setLayoutManager(layoutManager);
        adapter.setHasStableIds(true);
        rv.setAdapter(adapter);

        // The activated flag, not enabled, gates sending: the button stays clickable, but its
        // listener ignores clicks until activatedButtonSend sets the flag.
        btnSend.setActivated(false);
    }

    private void listener() {
        searchForm.addTextChangedListener(new PredefinedTextWatcher());
        searchForm.setOnEditorActionListener((v, actionId, event) -> {
            // Done with non-empty text fetches at once, without the one-second delay of the text
            // watcher.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && !searchForm.getText().toString().equals("")) {
                presenter.getPredefinedMessage(searchForm.getText().toString(), roomId);

                hideInputKeyboard();
                return true;
            }
            return false;
        });
        btnSend.setOnClickListener(v -> {
            if (btnSend.isActivated()) {
                PeldavikComment peldavikComment = presenter.generateMessage(roomId, predefinedsItem);
                // A null comment from the presenter means nothing is returned and the activity
                // stays open.
                if (peldavikComment != null) {
                    postMessage(peldavikComment);
                }
            }
        });

        btnCancel.setOnClickListener(view -> finish());
    }

    public void postMessage(PeldavikComment peldavikComment) {
        Intent intent = new Intent();
        intent.putExtra("PREDEFINED", peldavikComment);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void hideInputKeyboard() {
        searchForm.clearFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchForm.getWindowToken(), 0);
    }

    /**
     * Debounces the search: each change cancels the pending fetch, so typing "abc" quickly issues
     * one fetch for "abc" a second after the last key.
     */
    private class PredefinedTextWatcher implements TextWatcher {
        private Runnable runnable;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change wipes the list and shows the loading text; send is deactivated because
            // the earlier selection is no longer shown.
            adapter.clearList();
            loadData.setVisibility(View.VISIBLE);
            btnSend.setBackground(ContextCompat.getDrawable(PredefinedMessageActivity.this, R.drawable.bg_button_cancel));
            btnSend.setActivated(false);
            emptyText.setVisibility(View.GONE);
            if (runnable != null)
                PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The runnable reads s when it runs, so it fetches the text as it is then.
            runnable = () -> presenter.getPredefinedMessage(s.toString(), roomId);
            PeldavikAndroidUtil.runOnUIThread(runnable, 1000);
        }
    }

    /**
     * Returns this app's versionName from the package manager, for the presenter's config.
     */
    private String getCurrentVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches with a null query only while the adapter is empty, so coming back to the screen
        // keeps the current list.
        if (adapter.getData().size() == 0)
            presenter.getPredefinedMessage(null, roomId);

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
        PeldavikAndroidUtil.runOnUIThread(() -> UnauthorizedUtils.openDialog(this, event));
    }

    @Override
    public void onPredefinedClick(int pos) {
        // pos indexes the adapter's data; the other rows lose their selection and send becomes
        // active.
        predefinedsItem = adapter.getData().get(pos);
        adapter.clearSelectedOnOtherPredefined(pos);
        activatedButtonSend();
        hideInputKeyboard();
        rv.smoothScrollToPosition(pos);
    }

    private void activatedButtonSend() {
        btnSend.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button));
        btnSend.setFocusable(true);
        btnSend.setClickable(true);
        btnSend.setActivated(true);
    }

    @Override
    public void onPredefinedDataReady(List<PredefinedResponse> predefined) {
        loadData.setVisibility(View.GONE);
        adapter.addOrUpdate(predefined);
        // The empty text shows only if the adapter holds no rows after merging the response.
        emptyText.setVisibility(adapter.getData().size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showError(Throwable throwable) {
        loadData.setVisibility(View.GONE);

        // On error the existing rows stay; the empty text shows only when there are none.
        emptyText.setVisibility(adapter.getData().size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void generateMessage() {}

    @Override
    public Activity getViewClass() {
        return this;
    }
}
