/*
 * Bulk resolve jobs are loaded through the presenter on each resume, and onBulkResolvedResult
 * hides the spinner and replaces the adapter data. Row taps from the adapter open the shared
 * confirmation dialog in start or cancel mode. The dialog then calls back onResolveWaClick or
 * onCancleResolveWaClick, which forward the channel id to the presenter. Progress pushed by the
 * presenter goes straight to the adapter by channel id. The adapter reports a finished channel
 * through onListResolveDone.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWa;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWaById;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.config.ColorUtil;
import com.lordera.agent.util.text.ClickableTextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.BulkResolveWaPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.BulkResolveWaAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomResolveWaConfirmDialog;
import com.peldavik.sdk.chat.core.PeldavikCore;

/**
 * Lists bulk resolve jobs and lets the user start or cancel one after a confirmation dialog.
 * Progress updates arrive per channel id.
 */
public class BulkResolveWaActivity extends BaseActivity implements BulkResolveWaPresenterImpl.BulkResolveWaView, BulkResolveWaAdapter.ListBulkWaListener,
        CustomResolveWaConfirmDialog.ResolveWaConfirmView {

    private BulkResolveWaPresenterImpl presenter;
    private RecyclerView rv;
    private BulkResolveWaAdapter adapter;
    private ProgressBar progressLoad;
    private TextView tvDocumentation;
    /**
     * One dialog instance serves both start and cancel confirmations, and the showDialog flags
     * pick the mode for each use.
     */
    private CustomResolveWaConfirmDialog confirmationDialog;
    private CustomAlertDialog alertDialog;

    public BulkResolveWaActivity() {
    }

    public static void generateIntent(Context context) {
        Intent i = new Intent(context, BulkResolveWaActivity.class);
        context.startActivity(i);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        presenter = new BulkResolveWaPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository(), this);
        adapter = new BulkResolveWaAdapter(this, this);
        confirmationDialog = new CustomResolveWaConfirmDialog(this, this);
        alertDialog = new CustomAlertDialog(this);
    }

    @Override
    public void findView() {
        rv = findViewById(R.id.rv_bulk_resolve_wa);
        progressLoad = findViewById(R.id.progress_load);
        tvDocumentation = findViewById(R.id.tv_documentation);
    }

    @Override
    public void initView() {
        // With no item animator, the frequent progress updates rebind rows without running change
        // animations.
        rv.setAnimation(null);
        rv.setItemAnimator(null);
        rv.setAdapter(adapter);

        // The link span uses fixed character offsets into the documentation string, so editing
        // that string resource means moving the offsets to keep them on the link text. A tap opens
        // the documentation URL in a Custom Tab tinted with the configured primary color.
        new ClickableTextUtils().textToSpan(getString(R.string.text_resolved_wa_doc))
                .setAction(() -> (new CustomTabsIntent.Builder()).setToolbarColor(ContextCompat.getColor(PeldavikCore.getApps(), ColorUtil.getInstance().getColorPrimary())).setShowTitle(true).addDefaultShareMenuItem().enableUrlBarHiding().build().launchUrl(this, Uri.parse(getString(R.string.url_resolved_wa_doc))))
                .spanLength(192, 205)
                .spanColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .viewTarget(tvDocumentation)
                .create();
    }

    @Override
    public void listener() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume. The spinner is hidden only by a result or by an
        // error.
        presenter.getBulkResolveWa();
    }

    @Override
    public void onBulkResolvedResult(BulkResolveWa bulkResolveWa) {
        progressLoad.setVisibility(View.GONE);
        // setData replaces the adapter list with the jobs from this response.
        adapter.setData(bulkResolveWa.getData());
    }

    @Override
    public void onResolveProgress(int channelId, Progress progress) {
            adapter.updateResolveProgress(channelId, progress);
    }

    @Override
    public void onAfterResolveResult(BulkResolveWaById bulkResolveWaById) {
        // After a resolve by id, the list returned by that request replaces the adapter data in
        // the same way.
        adapter.setData(bulkResolveWaById.getData());
    }

    @Override
    public void onListClick(int channelId) {
        // This is start mode, since the last flag is false. The middle flag tells the dialog
        // whether the adapter already has another resolve running.
        confirmationDialog.showDialog(channelId, adapter.isAnotherResolve(), false);
    }

    @Override
    public void onCancleListClick(int channelId) {
        // This is cancel mode. No concurrency flag is passed because cancelling does not add a
        // running job.
        confirmationDialog.showDialog(channelId, false, true);
    }

    @Override
    public void onListResolveDone(int channelId) {
        presenter.resolveWaDone(channelId);
    }

    @Override
    public void onResolveWaClick(int channelId) {
        // Starts a resolve only while the adapter reports that the concurrent limit is not reached
        // for this channel. Otherwise the user gets an alert and nothing is sent.
        if (!adapter.isMaxResolveChannel(channelId)){
            presenter.resolveWaById(channelId, adapter);
        }else {
            alertDialog.isFailed("Sorry, the maximum number of resolve channel processes is running");
        }

    }

    @Override
    public void onCancleResolveWaClick(int channelId) {
        // Unlike starting, aborting has no limit check and goes straight to the presenter.
        presenter.resolveWaAbort(channelId);
    }

    @Override
    public void onErrorMessage(Throwable throwable) {
        // The spinner is hidden here too, so a failed first load does not leave it spinning.
        progressLoad.setVisibility(View.GONE);
        Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_bulk_resolve_wa;
    }

}
