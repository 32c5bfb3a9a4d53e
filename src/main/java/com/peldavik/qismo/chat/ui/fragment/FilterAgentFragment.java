/*
 * Shows a paged, searchable list of agents whose check boxes feed the agent filter, and drives the
 * shared Apply button from the presenter's selected agent ids. The initComponent, findView,
 * initView and listener overrides build the screen, and onResume attaches the presenter and
 * requests page 1, whose results come back in onGetAgents. A search can start two ways: the
 * keyboard Done action, or a TextWatcher that waits one second after typing. Both reset the page
 * and cursor before asking the presenter again, while the endless scroll listener asks for the
 * next page with the last cursor. Delayed requests are held in runnable and runnableSearch so that
 * later typing or onDestroy can cancel them.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.FilterPresenter;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;
import com.peldavik.qismo.chat.ui.activity.FilterActivity;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.FilterAgentAdapter;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.qismo.chat.ui.common.FilterConfig;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

public class FilterAgentFragment extends BaseFragment implements FilterAllPresenter.AgentListener, FilterAgentAdapter.AgentViewItem {

    private RecyclerView rv;
    private PeldavikCustomAutoCompleteText tvAgents;
    private TextView emptyText;
    private ProgressBar loadData;

    private FilterAgentAdapter agentAdapter;
    private EndlessRecyclerViewScrollListener scrollListener;

    private LinearLayoutManager layoutManager;
    private FilterPresenter.Agents presenter;
    private Runnable runnable;
    private TextWatcher textWatcher;
    private FilterConfig filterConfig;

    /**
     * Page number sent with each request: 1 after any reset, raised by one for each load-more.
     */
    private int page = 1;
    /**
     * Cursor taken from the last response's meta and sent with the next page request; null means
     * start from the beginning.
     */
    private String cursorAfter = null;

    public static FilterAgentFragment newInstance() {
        return generateInstance(new FilterAgentFragment());
    }

    @Override
    public void initComponent(Context context) {
        presenter = (FilterPresenter.Agents) ((PresenterInjector) context).obtainPresenter(FilterPresenter.Agents.class);
        // The presenter is told to use 10 as the agent limit for its requests.
        presenter.setAgentsLimit(10);
        // The hosting context must be both a PresenterInjector and a FilterActivity; any other
        // host makes these casts throw ClassCastException.
        filterConfig = ((FilterActivity)context).getFilterConfig();

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        agentAdapter = new FilterAgentAdapter(context, this);
    }

    @Override
    public void findView(View view) {
        rv = view.findViewById(R.id.rv_agents);
        tvAgents = view.findViewById(R.id.tv_agents);
        emptyText = view.findViewById(R.id.tv_empty);
        loadData = view.findViewById(R.id.pb_loading);
    }

    @Override
    public void initView() {
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);
        rv.setAdapter(agentAdapter);
        // Restores the search text the presenter already holds, so a recreated fragment shows the
        // previous query.
        tvAgents.setText(presenter.getSearchText());
        setUpButtonApply();
    }

    @Override
    public void listener() {
        tvAgents.addTextChangedListener(textWatcher = new TextWatcher());
        tvAgents.setOnEditorActionListener((v, actionId, event) -> {
            // Done with an empty box is not consumed and returns false, so the default editor
            // action still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && !tvAgents.getText().toString().isEmpty()) {
                presenter.setAgentsSearchText(tvAgents.getText().toString());
                page = 1;
                cursorAfter = null;
                presenter.getAgents(page, cursorAfter);

                hideSearchKeyboard();
                return true;
            }
            return false;
        });

        // While the search box has focus, a press anywhere in the container outside the box's
        // visible bounds closes the keyboard; returning false lets the touch carry on to other
        // handlers.
        v.findViewById(R.id.container_layout).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (tvAgents.isFocused()) {
                    Rect outRect = new Rect();
                    tvAgents.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        hideSearchKeyboard();
                    }
                }
            }
            return false;
        });

        rv.addOnScrollListener(scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // When isLoginNot(ADMIN) is true and the last response gave no cursor, no further
                // page is requested and the loading row is removed. Otherwise the current text is
                // set again, or null for an empty box, and the next page is requested after 1000
                // ms.
                if (SessionManager.isLoginNot(SessionManager.ADMIN) && cursorAfter == null) {
                    agentAdapter.removeLoading();
                } else {
                    if (!tvAgents.getText().toString().isEmpty()) {
                        presenter.setAgentsSearchText(tvAgents.getText().toString());
                    } else {
                        presenter.setAgentsSearchText(null);
                    }
                    // The callback's own page parameter shadows the field and is not used, so the
                    // qualified name raises the fragment's counter instead: with page 1, this
                    // requests page 2 with the current cursor.
                    runnable = () -> presenter.getAgents(++FilterAgentFragment.this.page, cursorAfter);
                    PeldavikAndroidUtil.runOnUIThread(runnable, 1000);
                }
            }
        });
    }

    private void hideSearchKeyboard() {
        tvAgents.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvAgents.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onAttachView(this);

        // The spinner shows only when the adapter is empty, so coming back to a list that already
        // has rows does not cover them.
        loadData.setVisibility(agentAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        // Every resume fetches the first page and resets the paging state to match.
        page = 1;
        cursorAfter = null;
        presenter.getAgents(page, cursorAfter);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onDetachView();
    }

    @Override
    public void onSetCheckList(int agentId, boolean isChecked) {
        presenter.addOrRemoveAgents(agentId, isChecked);
    }

    @Override
    public void onGetAgents(AgentResponse response) {
        // The cursor is stored first so that the next load-more continues after this response.
        cursorAfter = response.getMeta().getAfter();

        loadData.setVisibility(View.GONE);

        // The presenter's selected ids are passed along with the agents so the adapter can show
        // which rows are checked.
        agentAdapter.setData(response.getData().getAgents(), presenter.getAgentIds());
        emptyText.setVisibility(agentAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(String message) {
        loadData.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        Log.e(FilterAgentFragment.class.getName(), message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getDataFilterResult(String type) {
        // Only the "agents" type gets the presenter's applyFilterAgent result; any other type gets
        // null.
        if (type.equals(getTypeMode())) {
            return (T) presenter.applyFilterAgent();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending load-more or search so neither can run after the fragment is destroyed.
        if (runnable != null) {
            PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
        }
        if (textWatcher != null && textWatcher.runnableSearch != null) {
            PeldavikAndroidUtil.cancelRunOnUIThread(textWatcher.runnableSearch);
        }
    }

    private class TextWatcher implements android.text.TextWatcher {
        private Runnable runnableSearch;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Every edit first resets the scroll listener, empties the list and shows the spinner,
            // so old results are never shown under new text.
            scrollListener.reset();
            agentAdapter.clearList();
            loadData.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both the pending load-more and the pending search are cancelled, so only the search
            // queued by the latest edit can run.
            if (runnable != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
            }

            if (runnableSearch != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runnableSearch);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Debounced search: restarts from the first page after the user stops typing
            PeldavikAndroidUtil.runOnUIThread(runnableSearch = () -> {
                presenter.setAgentsSearchText(s.toString());
                // The assignments inside the call reset page to 1 and cursor to null and pass
                // those values to the presenter.
                presenter.getAgents(page = 1, cursorAfter = null);
                scrollListener.reset();
                agentAdapter.clearList();
            }, 1000);
        }
    }
    @Override
    public int getLayout() {
        return R.layout.fragment_filter_agent;
    }

    @Override
    public String getTypeMode() {
        return "agents";
    }

    private void setUpButtonApply() {
        Integer[] agentIds = presenter.getAgentIds();
        // Apply is active only when the presenter holds at least one agent id; a null or empty
        // array deactivates it.
        applyButton(agentIds != null && agentIds.length > 0);
    }

    @Override
    public void applyButton(boolean isActive) {
        if (isActive){
            filterConfig.activatedButtonApply();
        } else {
            filterConfig.deactivatedButtonApply();
        }
    }
}
