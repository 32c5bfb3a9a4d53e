/*
 * Shows a room's broadcast history as a paged list. Each onResume asks the presenter for the
 * history with no page. broadcastHistory then stores the page counters from the response meta and
 * passes the logs to the adapter. The scroll listener asks for the next page only while those
 * counters say more remains. Tapping a row opens a detail dialog for that log.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastLogsItem;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.BroadcastHistoryPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.BroadcastHistoryAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomDetailBroadcastHistoryDialog;

public class BroadcastHistoryActivity extends BaseActivity implements BroadcastHistoryPresenterImpl.BroadcastHistoryView, BroadcastHistoryAdapter.BroadcastHistoryAdapterListener {


    private BroadcastHistoryPresenterImpl presenter;
    private RecyclerView rv;
    private BroadcastHistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * These mirror the meta of the last response. All start at 0, so page < totalPage is false and
     * no load-more fires before the first response arrives.
     */
    private int page = 0, totalPage = 0, totalList = 0;
    private int roomId;

    /**
     * The room id travels as a long under the "id" extra, and getData reads it back and narrows it
     * to int.
     */
    public static void generateIntent(Context context, long roomId) {
        Intent i = new Intent(context, BroadcastHistoryActivity.class);
        i.putExtra("id", roomId);
        context.startActivity(i);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        getData();
        presenter = new BroadcastHistoryPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository(), this);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new BroadcastHistoryAdapter(this, this);
    }

    private void getData() {
        Intent intent = getIntent();
        if(intent != null){
            // A missing extra leaves the default of 0 as the room id.
            roomId = (int) intent.getLongExtra("id", 0L);
        }
    }

    @Override
    public void findView() {
        rv = findViewById(R.id.rv_boradcast_history);
    }

    @Override
    public void initView() {
        // Stable ids make RecyclerView rely on the adapter giving each row a unique item id.
        adapter.setHasStableIds(true);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
    }

    @Override
    public void listener() {
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // The listener's currentPage is ignored, and the next page comes from the last
                // response. For example, with page 1, totalPage 3, total 45 and 20 items shown,
                // page 2 is requested. With page 3 of 3, nothing is requested.
                if (page < totalPage && adapter.getItemCount() < totalList) {
                    presenter.getBroadcastHistory(roomId, page + 1, null);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including a return from the detail dialog's host, so the
        // first request is repeated and its logs go through addOrUpdate like later pages.
        presenter.getBroadcastHistory(roomId, null, null);
    }

    @Override
    public void broadcastHistory(BroadcastHistoryResponse response) {
        // A null response leaves the counters as they were, but the empty label below is still
        // updated.
        if (response != null) {
            page = response.getMeta().getPage();
            totalPage = response.getMeta().getTotalPage();
            totalList = response.getMeta().getTotal();
            adapter.addOrUpdate(response.getData().getBroadcastLogs());
        }

        // The empty label shows only when the adapter holds no rows, whatever the response was.
        findViewById(R.id.tv_empty).setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showErrorMessage(String s) {
        // Errors are only logged, so the user sees no message and the list stays as it was.
        Log.e(getLocalClassName(), s);
    }

    @Override
    public void onItemBroadcastHistoryClick(BroadcastLogsItem items) {
        CustomDetailBroadcastHistoryDialog customDetailBroadcastHistoryDialog = new CustomDetailBroadcastHistoryDialog(this);
        customDetailBroadcastHistoryDialog.setData(items);
        customDetailBroadcastHistoryDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_broadcast_history;
    }
}
