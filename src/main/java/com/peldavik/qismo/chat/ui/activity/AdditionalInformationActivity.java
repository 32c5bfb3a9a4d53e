/*
 * Edits a room's list of key/value notes. The list is reloaded from the presenter on every resume
 * and shown through NotesAdapter. Each add, edit or delete sends the whole list back via
 * presenter.setAdditionalInfo under the key "user_properties". userItem is given to the adapter
 * once in initView and afterwards changed in place. The add/edit dialog is created anew on each
 * open and reports back through onClickSaveDialog, onClickEditDialog or onClickCancelDialog.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.userinfo.UserPostResponse;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.URLUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.AdditionalInfoPresenter;
import com.peldavik.qismo.chat.presenter.imp.AdditionalInfoPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.NotesAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomAdditionalInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdditionalInformationActivity extends BaseActivity
        implements NotesAdapter.OnItemClickListener, AdditionalInfoPresenter, CustomAdditionalInfoDialog.AdditionalInfoDialog {

    private AdditionalInfoPresenterImpl presenter;
    private Button btnAddInfo;
    private NotesAdapter notesAdapter;
    private RecyclerView rv;
    private TextView tvEmpty;
    /**
     * Stays 0 when the launch intent has no "id" extra.
     */
    private long roomId = 0L;
    private boolean isResolved = false;
    private LinearLayout btnResolveContainer;

    private CustomAdditionalInfoDialog customDialog;
    private final List<UserPropertiesItem> userItem = new ArrayList<>();
    /**
     * Holds the single "user_properties" entry, which always points at userItem, as the request
     * body for the presenter.
     */
    private final Map<String, List<UserPropertiesItem>> userProperties = new HashMap<>();

    public static void generateIntent(Context context, long id, boolean isResolved) {
        context.startActivity(new Intent(context, AdditionalInformationActivity.class)
                .putExtra("id", id)
                .putExtra("data", isResolved));
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        getDataIntent();

        presenter = new AdditionalInfoPresenterImpl(this, ChatMultichannel.getInstance().getUserRepository());

        notesAdapter = new NotesAdapter(this, this);
    }

    private void getDataIntent() {
        // A failure while reading the extras is only logged, and the defaults 0 and false remain.
        try {
            Intent intent    = getIntent();
            roomId           = intent.getLongExtra("id", 0L);
            isResolved       = intent.getBooleanExtra("data", false);
        } catch (Throwable throwable) {
            showErrorMessage(throwable.getMessage());
        }
    }

    @Override
    public void findView() {
        btnAddInfo              = findViewById(R.id.btn_add_info);
        rv                      = findViewById(R.id.rv_additional_info);
        tvEmpty                 = findViewById(R.id.tv_additional_empty);
        btnResolveContainer     = findViewById(R.id.btn_resolved_container);
    }

    @Override
    public void initView() {
        // Only an agent viewing a resolved room loses the resolve buttons and gets a read-only
        // adapter; other roles keep them.
        if (isResolved && SessionManager.isAgent()) {
            notesAdapter.isResolved(isResolved);
            btnResolveContainer.setVisibility(View.GONE);
        }

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv.setAdapter(notesAdapter);
        notesAdapter.setData(userItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and again every time the screen comes back, so edits made
        // elsewhere appear.
        presenter.getUserRoomInfo(roomId);
    }

    @Override
    public void listener() {
        btnAddInfo.setOnClickListener(v -> showDialog());
    }

    @Override
    public void setUserProperties(UserPostResponse response) {
       // The response body is ignored; the list is reloaded from the server instead.
       presenter.getUserRoomInfo(roomId);
    }

    private void showDialog() {
        customDialog = new CustomAdditionalInfoDialog(
                AdditionalInformationActivity.this,
                this);
        customDialog.show();
    }

    @Override
    public void userRoomInfo(UserInfo response) {
        // If data or extras are missing, the list and the empty label are left as they were.
        if (response.getData() != null
                && response.getData().getExtras() != null
                && userProperties != null) {

            userItem.clear();
            userItem.addAll(response.getData().getExtras().getUserProperties());
            tvEmpty.setVisibility(View.GONE);
            notesAdapter.notifyDataSetChanged();
            // The empty label is hidden first and shown again only if the refreshed list has no
            // rows.
            if (notesAdapter.getItemCount() == 0) tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showErrorMessage(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    @Override
    public void onItemEdit(String title, String description, int position) {
        showDialog();
        // setDataItem fills the new dialog with this row, and the dialog later passes the same
        // position to onClickEditDialog.
        customDialog.setDataItem(position, userItem.get(position));
    }

    @Override
    public void onItemDelete(int position) {
        // Removed locally first, then the shortened list is sent as a whole.
        userItem.remove(position);
        userProperties.put("user_properties", userItem);
        presenter.setAdditionalInfo(roomId, userProperties);
        tvEmpty.setVisibility(notesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClickSaveDialog(String description, String title) {
        // Position -1 marks a new item for addOrUpdateData.
        addOrUpdateData(-1, description, title);
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onClickEditDialog(int position, String description, String title) {
        addOrUpdateData(position, description, title);
    }

    @Override
    public void onClickCancelDialog() {
        customDialog.dismiss();
    }


    private void addOrUpdateData(int position, String description, String title) {
        // A title containing a URL is refused with an alert, and the dialog stays open.
        if (isContainUrl(title)) return;
        UserPropertiesItem item = new UserPropertiesItem(description, title);
        int findPosition = notesAdapter.findPosition(item);
        // Editing a row without changing it is allowed, because it finds itself (e.g. findPosition
        // 2 == position 2), but adding a duplicate (position -1, found at 3) is rejected.
        if (findPosition != -1 && findPosition != position) {
            showAlertDialog(false, "Additional information already exists");
        } else if (title.equals("") || description.equals("")) {
            showAlertDialog(false, "Title and Description must not empty");
        } else {
            if (position == -1) {
                userItem.add(item);
            } else {
                // The existing item is updated in place, so the adapter's row object stays the
                // same.
                userItem.get(position).setKey(title);
                userItem.get(position).setValue(description);
            }

            userProperties.put("user_properties", userItem);
            presenter.setAdditionalInfo(roomId, userProperties);
            // The dialog closes only on a successful save; after any alert it stays open for
            // correction.
            customDialog.dismiss();
        }
    }

    private boolean isContainUrl(String text) {
        if (URLUtils.isContainUrl(text)) {
            showAlertDialog(false, "The title cannot contain a url");
            return true;
        }

        return false;
    }


    private void showAlertDialog(boolean success, String message) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        if (success) customAlertDialog.isSuccess(message);
        else         customAlertDialog.isFailed(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter so it stops calling back into this finished activity.
        presenter.onDetach();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_additional_information;
    }
}
