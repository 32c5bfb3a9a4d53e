/*
 * Shows a searchable, paginated list of agents and opens AnalyticActivity for the one tapped.
 * Every load goes through presenter.getListAgent(limit, keyword, page, cursorAfter), and the
 * presenter answers through onGetDataAgent or showError. Typing clears the list and schedules a
 * fresh first-page search 1000 ms later, while the Done key searches at once. The page and
 * cursorAfter fields are shared by search and scrolling: a new search resets them to 1 and null,
 * each successful response moves them forward, and the endless-scroll listener sends them back
 * with the next request.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsListAgentPresenterImpl;
import com.peldavik.qismo.chat.ui.activity.AnalyticActivity;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.AgentAdapter;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.List;

public class AnalyticListAgentFragment extends BaseFragment implements AgentAdapter.OnItemAgentClickListener,
        AnalyticsListAgentPresenterImpl.AnalyticsChatListener {

    private PeldavikCustomAutoCompleteText searchForm;
    private RecyclerView rv;
    private TextView loadData, emptyText;
    private AnalyticsListAgentPresenterImpl presenter;
    private AgentAdapter adapter;
    /**
     * Page size sent with every request.
     */
    private int limit = 15;
    /**
     * Next page to request; reset to 1 by each new search and incremented by each successful
     * response.
     */
    private int page = 1;
    /**
     * Paging cursor from the last response's meta; null means the next request starts from the
     * beginning.
     */
    private String cursorAfter = null;
    private LinearLayoutManager layoutManager;
    /**
     * Pending delayed load-more request, kept so a keystroke or onDestroy can cancel it before it
     * runs.
     */
    private Runnable runnable;
    private TextWatcher textWatcher;

    @Override
    public int getLayout() {
        return R.layout.fragment_analytic_list_agent;
    }

    public static AnalyticListAgentFragment newInstance() {
        return generateInstance(new AnalyticListAgentFragment());
    }

    @Override
    public void initComponent(Context context) {
        presenter = new AnalyticsListAgentPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository());
        adapter = new AgentAdapter(context, this);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    // Ignored: the adapter data may change while the layout is in progress
                }
            }
        };
    }

    @Override
    public void findView(View view) {
        searchForm = view.findViewById(R.id.form_search_agent);
        rv = view.findViewById(R.id.rv_agent);
        loadData = view.findViewById(R.id.tv_load_data);
        emptyText = view.findViewById(R.id.tv_agent_empty);
    }

    @Override
    public void initView() {
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);
        rv.setItemAnimator(null);
        rv.setLayoutManager(layoutManager);
        adapter.setHasStableIds(true);
        adapter.hideCounter(true);
        rv.setAdapter(adapter);

        emptyText.setText(Html.fromHtml(getResources().getString(R.string.text_agent_not_found)));
    }

    @Override
    public void listener() {
        // The watcher is kept so onDestroy can cancel its pending delayed search.
        searchForm.addTextChangedListener(textWatcher = new TextWatcher());
        // Done with non-empty text searches immediately from page 1 with no cursor; returning
        // false for empty text or other actions leaves the default editor handling in place.
        searchForm.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!searchForm.getText().toString().equals("")) {
                    presenter.getListAgent(limit, searchForm.getText().toString(), page = 1, cursorAfter = null);
                    hideSearchKeyboard();
                    return true;
                }
            }
            return false;
        });
        presenter.setAnalyticsAgentListener(this);
    }

    private void hideSearchKeyboard() {
        searchForm.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchForm.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the unfiltered first page only when there is no search text and the list is empty,
        // so coming back from AnalyticActivity keeps the loaded list.
        if (searchForm.getText().toString().equals("") && adapter.getItemCount() == 0) {
            presenter.getListAgent(limit, null, 1, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending delayed requests are cancelled so they cannot call the presenter or touch views
        // after the fragment is destroyed.
        presenter.onDetach();
        if (runnable != null)
            PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
        if (textWatcher != null && textWatcher.runnableSearch != null)
            PeldavikAndroidUtil.cancelRunOnUIThread(textWatcher.runnableSearch);
    }

    @Override
    public void onAgentClick(int position) {
        // Clears the selection on every other agent and unselects the tapped one before opening
        // its analytics with its id and sdk email.
        rv.smoothScrollToPosition(position);
        adapter.clearSelectedOnOtherAgent(position);
        AgentsItem agent = adapter.getData().get(position);
        agent.setSelected(false);
        intentActivity(agent.getId(), agent.getSdkEmail());
    }

    private void intentActivity(int accountId, String sdkEmail) {
        AnalyticActivity.generateIntent(context, accountId, sdkEmail);
    }

    @Override
    public void onGetDataAgent(AgentResponse agentResponse) {
        // Drops the loading row added by onLoadMore, then advances paging: after the first search
        // page goes from 1 to 2, and the next load-more sends 2 with the returned after cursor.
        adapter.removeLoading();
        page++;
        cursorAfter = agentResponse.getMeta().getAfter();
        loadData.setVisibility(View.GONE);

        List<AgentsItem> response = agentResponse.getData().getAgents();
        if (response.size() > 0) {
            for (int i = 0; i < response.size(); i++) {
                // Only items whose type equals SessionManager.AGENT reach the adapter; every other
                // type is skipped.
                switch (response.get(i).getType()) {
                    case SessionManager.AGENT:
                        adapter.addOrUpdate(response.get(i));
                        break;
                }
            }
            // The scroll listener is reinstalled only when the page had items, so an empty page
            // attaches no new listener.
            scrollListener();
        }

        // With no search text an empty list reads as no agents available, and with search text as
        // no match; visibility then follows the adapter's data size.
        if (searchForm.getText().toString().equals("") && adapter.getItemCount() == 0) {
            emptyText.setText(Html.fromHtml(getResources().getString(R.string.text_agent_not_available)));
        } else if (adapter.getItemCount() == 0) {
            emptyText.setText(Html.fromHtml(getResources().getString(R.string.text_agent_serch_not_found)));
        }

        if (adapter.getData().size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        // On failure the loading row goes, and if data is already shown the scroll listener is
        // reinstalled so scrolling can try the next page again.
        adapter.removeLoading();
        loadData.setVisibility(View.GONE);
        if (adapter.getData().size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            scrollListener();
        }
    }

    /**
     * Inner watcher that debounces search; its name hides android.text.TextWatcher inside this
     * class.
     */
    private class TextWatcher implements android.text.TextWatcher {

        private Runnable runnableSearch;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before every edit, so each keystroke empties the list and shows the loading
            // text until results arrive.
            adapter.clearList();
            loadData.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cancelling both the pending load-more and the previous search means only the last
            // edit in a 1000 ms window sends a query.
            if (runnable != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
            }
            if (runnableSearch != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runnableSearch);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Example: typing "a" then "b" quickly schedules a search for "a", which the "b" edit
            // cancels, so one search for "ab" runs 1000 ms later; cleared text is sent as an empty
            // keyword, not null.
            runnableSearch = () -> {
                presenter.getListAgent(limit, editable.toString(), page = 1, cursorAfter = null);
                adapter.clearAllSelectedAgent();
            };
            PeldavikAndroidUtil.runOnUIThread(runnableSearch, 1000);
        }
    }

    /**
     * Replaces every scroll listener with one new endless listener; the page number it passes is
     * ignored in favour of the fragment's page field.
     */
    private void scrollListener() {
        rv.clearOnScrollListeners();
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // When SessionManager.isLoginNot(SessionManager.ADMIN) is true and there is no
                // cursor, no further page is requested; otherwise paging goes on by page number.
                if (SessionManager.isLoginNot(SessionManager.ADMIN) && cursorAfter == null)
                    return;
                String keyword = null;
                if (!searchForm.getText().toString().isEmpty()) {
                    keyword = searchForm.getText().toString();
                }
                // The loading row stays until onGetDataAgent or showError removes it, and the
                // request is delayed 1000 ms through the cancellable runnable field.
                adapter.setLoading();
                String finalKeyword = keyword;
                runnable = () -> presenter.getListAgent(limit, finalKeyword, AnalyticListAgentFragment.this.page, cursorAfter);
                PeldavikAndroidUtil.runOnUIThread(runnable, 1000);
            }
        });
    }
}
