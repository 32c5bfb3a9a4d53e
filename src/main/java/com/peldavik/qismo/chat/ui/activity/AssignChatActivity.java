/*
 * Lets a user pick one agent for a chat room and then assign that agent, add them, or remove them,
 * depending on typeAssign from the intent. Agents come from AssignChatPresenterImpl, which reports
 * back through the AssignChatView methods. For assign mode the list is searchable and paged by the
 * cursorAfter token. Remove mode loads a single unpaged list of available agents. Clicking an item
 * stores agentsItem and activates btnAssign, whose click handler starts the presenter call for the
 * current mode. A success dialog's close button finishes the activity. Typing in the search box or
 * scrolling schedules delayed presenter calls, which onDestroy cancels.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.addagent.AddAgentResponse;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.AssignChatPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.AgentAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomAssignOrRemoveAgentDialog;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.List;
import java.util.Objects;

public class AssignChatActivity extends BaseActivity implements AssignChatPresenterImpl.AssignChatView, AgentAdapter.OnItemAgentClickListener, CustomAlertDialog.CustomAlertDialogListener, CustomAssignOrRemoveAgentDialog.CustomAssignOrRemoveAgentDialogListener{


    public static final String ROOM_NAME = "room_name";
    private PeldavikCustomAutoCompleteText searchForm;
    private RecyclerView rv;
    private TextView loadData, emptyText;
    private CheckBox cbReplaceExitingAgent;
    private Button btnAssign, btnCancel;

    private AgentAdapter adapter;
    private AssignChatPresenterImpl presenter;
    private LinearLayoutManager layoutManager;
    /**
     * Next-page token from the last agent response; null means no more pages, and remove mode
     * always keeps it null.
     */
    private String cursorAfter;
    private AgentsItem agentsItem;

    private int roomId = 0;
    // 1 = assign, 2 = remove agent
    private int typeAssign = 1;
    private Runnable runnable;
    private AssignTextWatcher textWatcher;
    private String roomName;

    private CustomProgressDialog progressDialog;

    public static void generateIntent(Context context, long roomID, int typeAssign, String roomName){
        Intent intent = new Intent(context, AssignChatActivity.class);
        intent.putExtra(ChatConstant.ID, roomID);
        intent.putExtra(ChatConstant.DATA, typeAssign);
        intent.putExtra(ROOM_NAME, roomName);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_assign_chat;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null){
            // The room id is passed as a long and narrowed to int here.
            roomId = (int) intent.getLongExtra("id",0);
            typeAssign = intent.getIntExtra("data", 1);
            roomName = intent.getStringExtra(ROOM_NAME);
        }
        presenter = new AssignChatPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository(), this);
        adapter = new AgentAdapter(this, this);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    }

    @Override
    public void findView() {
        searchForm = findViewById(R.id.form_search_agent);
        rv = findViewById(R.id.rv_agent);
        loadData = findViewById(R.id.tv_load_data);
        cbReplaceExitingAgent = findViewById(R.id.cb_replace_existing_agent);
        btnAssign = findViewById(R.id.btn_assign);
        btnCancel = findViewById(R.id.btnSancel);
        emptyText = findViewById(R.id.tv_agent_empty);
    }

    @Override
    public void initView() {
        // The replace-existing option is only made visible in assign mode; otherwise it keeps its
        // layout visibility and agents send false in the click handler.
        if (SessionManager.isLoginNot(SessionManager.AGENT) &&  typeAssign == 1)
            cbReplaceExitingAgent.setVisibility(View.VISIBLE);

        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);
        rv.setItemAnimator(null);
        rv.setLayoutManager(layoutManager);
        adapter.setHasStableIds(true);
        rv.setAdapter(adapter);

        if (typeAssign == 2){
            btnAssign.setText("Remove");
            Objects.requireNonNull(getSupportActionBar()).setTitle("Choose agent to remove");
            findViewById(R.id.tv_toolbar_to).setVisibility(View.GONE);
        }else{
            Objects.requireNonNull(getSupportActionBar()).setTitle("Assign " + roomName);
            findViewById(R.id.tv_toolbar_to).setVisibility(View.VISIBLE);
        }
        // The activated flag doubles as the button's enabled state: the click handler ignores taps
        // until an agent is selected.
        btnAssign.setActivated(false);
    }

    @Override
    public void listener() {
        textWatcher = new AssignTextWatcher();
        searchForm.addTextChangedListener(textWatcher);

        searchForm.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Pressing Done with non-empty text searches at once from the first page (null
            // cursor), instead of waiting for the debounce.
            if (i == EditorInfo.IME_ACTION_DONE && !searchForm.getText().toString().equals("")){
                presenter.getOtherAgent(roomId, null, searchForm.getText().toString());
                hideSearchKeyboard();
                return true;
            }
                return false;
        });

        btnAssign.setOnClickListener(view -> {
            if (btnAssign.isActivated()){
                // Branch order matters: agents in assign mode never send the replace flag. Other
                // users send the checkbox state. Remove mode asks for confirmation first, and any
                // other typeAssign value adds the agent instead.
                if (SessionManager.isAgent() && typeAssign == 1) {
                    showLoadingDialog();
                    presenter.assignToAgent(roomId, agentsItem.getId(), false);
                } else if (typeAssign == 1) {
                    showLoadingDialog();
                    presenter.assignToAgent(roomId, agentsItem.getId(), cbReplaceExitingAgent.isChecked());
                } else if (typeAssign == 2) {
                    showAssignOrRemoveAgentDialog(false);
                } else {
                    showLoadingDialog();
                    presenter.addAgent(roomId, agentsItem.getId());
                }
                // Deactivating right after dispatch stops a second tap from sending a duplicate
                // request; onBtnCancle re-enables it if the removal is cancelled.
                btnAssign.setActivated(false);
                btnAssign.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button_cancel));
            }
        });

        btnCancel.setOnClickListener(view -> onBackPressed());

        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Only paged lists load more, because remove mode's list is set whole by
                // onAvailableAgent.
                if (cursorAfter != null && typeAssign != 2) {
                   adapter.setLoading();
                    runnable = () -> presenter.getOtherAgent(roomId, cursorAfter, searchForm.getText().toString());
                    // The delayed call is kept in runnable so onDestroy can cancel it; it reads
                    // the search text when it runs, not when it is scheduled.
                    PeldavikAndroidUtil.runOnUIThread(runnable, 1000L);
                }
            }
        });
    }

    private void hideSearchKeyboard() {
        searchForm.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchForm.getWindowToken(), 0);
    }

    private void showAssignOrRemoveAgentDialog(boolean isAssign) {
        CustomAssignOrRemoveAgentDialog assignOrRemoveAgentDialog = new CustomAssignOrRemoveAgentDialog(this);
        assignOrRemoveAgentDialog.setBtnCloseListener(this,
                isAssign ? CustomAssignOrRemoveAgentDialog.Type.ASIGN_AGENT: CustomAssignOrRemoveAgentDialog.Type.REMOVE_AGENT);
        assignOrRemoveAgentDialog.show();
    }

    private void showLoadingDialog() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading only when the adapter is empty keeps a return to this screen from fetching and
        // appending the list again.
        if (typeAssign == 2 && adapter.getData().size() == 0)
            presenter.availableAgent(roomId);

        else if (adapter.getData().size() == 0)
            presenter.getOtherAgent(roomId, null, null);
    }

    @Override
    public void onGetDataAgent(AgentResponse agentResponse) {
        if (agentResponse.getMeta().getAfter() != null)
            cursorAfter = agentResponse.getMeta().getAfter();
        else
            cursorAfter =null;

        loadData.setVisibility(View.GONE);
        List<AgentsItem> assignList = agentResponse.getData().getAgents();

        adapter.removeLoading();
        // An empty page is only reported as empty when nothing was loaded before; the message
        // depends on whether a search term was typed.
        if (assignList.size() > 0){
            adapter.addOrUpdate(assignList);
            emptyText.setVisibility(View.GONE);
        }else if (adapter.getData().size() == 0){
            if (searchForm.getText().toString().equals(""))
                emptyText.setText(Html.fromHtml(getResources().getString(R.string.text_agent_not_available)));
            else
                emptyText.setText(Html.fromHtml(getResources().getString(R.string.text_agent_not_found)));
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAddAgent(AddAgentResponse response) {
        // The progress dialog exists only if the click handler showed it, hence the null check.
        if (progressDialog != null)
            progressDialog.dismiss();

        CustomAlertDialog assignAgentDialog = new CustomAlertDialog(this);
        assignAgentDialog.setBtnCloseListener(this);
        assignAgentDialog.isSuccess("Assign to agent has been succeeded.");
        // Not cancelable, so the user must press close, which finishes the activity through
        // onBtnClickClose.
        assignAgentDialog.setCancelable(false);
        assignAgentDialog.show();
    }

    @Override
    public void onAvailableAgent(List<AgentsItem> assignList) {
        // Clearing the cursor turns off endless-scroll paging for this list.
        cursorAfter = null;
        searchForm.setVisibility(View.GONE);
        loadData.setVisibility(View.GONE);
       if (assignList.size() > 0) {
           adapter.addOrUpdate(assignList);
           emptyText.setVisibility(View.GONE);
       }else if (adapter.getData().size() == 0)
           emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRemoveAgent() {
        CustomAlertDialog removeAgentDialog = new CustomAlertDialog(this);
        removeAgentDialog.setBtnCloseListener(this);
        removeAgentDialog.isSuccess("Successfully remove agent.");
        removeAgentDialog.show();
    }

    @Override
    public void showErrorMessage(Throwable throwable) {
        // The button stays deactivated after a failure until another agent is clicked.
        if (progressDialog != null)
            progressDialog.dismiss();
        loadData.setVisibility(View.GONE);
        Log.e(getClass().getSimpleName(), String.valueOf(throwable.getMessage()));
    }

    @Override
    public void onAgentClick(int position) {
        // agentsItem is the selection used later by assign, add and remove.
        agentsItem = adapter.getData().get(position);
        adapter.clearSelectedOnOtherAgent(position);
        activatedButtonAssign();
        hideInputKeyboard();
        rv.smoothScrollToPosition(position);
    }

    private void hideInputKeyboard() {
        searchForm.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchForm.getWindowToken(), 0);
    }

    private void activatedButtonAssign() {
        // Remove mode uses a different background from assign mode to show the button is live.
        if (typeAssign == 2)
            btnAssign.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button_logout));
        else
            btnAssign.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button));

        btnAssign.setFocusable(true);
        btnAssign.setClickable(true);
        btnAssign.setActivated(true);
    }

    @Override
    public void onBtnClickClose() {
        finish();
    }

    @Override
    public void onBtnClick(CustomAssignOrRemoveAgentDialog.Type type) {
        // Only a confirmed removal acts; the remove request uses the agent stored by onAgentClick.
        if (type == CustomAssignOrRemoveAgentDialog.Type.REMOVE_AGENT)
            presenter.removeAgent(roomId, agentsItem.getId());
    }

    @Override
    public void onBtnCancle() {
        btnAssign.setActivated(true);
        btnAssign.setBackground(ContextCompat.getDrawable(AssignChatActivity.this, R.drawable.bg_button_logout));
    }

    /**
     * Debounces search: each keystroke clears the list and cancels the pending query, then
     * schedules a new one a second later. Typing "a", "b", "c" within a second each sends just one
     * getOtherAgent for "abc".
     */
    private class AssignTextWatcher implements TextWatcher{
        private Runnable runnable;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Clearing on every change also drops the current selection's row, so the button is
            // deactivated to match.
            adapter.clearList();
            loadData.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            btnAssign.setBackground(ContextCompat.getDrawable(AssignChatActivity.this, R.drawable.bg_button_cancel));
            btnAssign.setActivated(false);
            if (runnable != null)
                PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The lambda reads editable when it runs, so it sends the text as it stands after the
            // one-second delay.
            runnable = () -> {
                presenter.getOtherAgent(roomId, null, editable.toString());
            };
            PeldavikAndroidUtil.runOnUIThread(runnable, 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the scroll and the search callbacks are cancelled so neither calls the presenter
        // after destruction; the presenter is then detached from this view.
        if (runnable != null)
            PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
        if (textWatcher != null && textWatcher.runnable != null)
            PeldavikAndroidUtil.cancelRunOnUIThread(textWatcher.runnable);
        presenter.onDetach();
    }
}
