/*
 * Shows the live progress of a bulk resolve for one channel: success and failed counts, an
 * animated progress bar scaled to the job total, and a cancel button. Each bind refreshes the
 * counts and resets the bar when the total changes. Once the job looks finished, bind schedules
 * work on the UI thread: after 1000 ms the row switches to an indeterminate waiting look, and 1500
 * ms later the listener gets the done callback. pendingDone keeps that sequence from being
 * scheduled twice for the same channel while it is in flight.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.resolvewa;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import com.lordera.agent.data.model.bulkresolvewa.DataItem;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.anim.ProgressBarAnimation;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.BulkResolveWaAdapter;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

public class BulkResolveWaProgressHolder extends BulkResolveWaAdapter.ViewHolder
        implements View.OnClickListener{
    private TextView tvSuccessCount, tvFailedCount, tvSuccess, tvFailed, tvWaiting;
    private ProgressBar progressBarCounter;
    private ImageView btnCancle;
    private ProgressBarAnimation anim;

    private BulkResolveWaAdapter.ListBulkWaListener listener;

    private int channelId = 0;

    /**
     * Channel ids whose finish sequence is scheduled but not yet reported. Set.add returns false
     * for an id already present, so repeated binds during the delay schedule nothing more.
     */
    private final Set<Integer> pendingDone = new HashSet<>();

    public BulkResolveWaProgressHolder(View itemView) {
        super(itemView);
        tvSuccessCount = itemView.findViewById(R.id.tv_success_count);
        tvFailedCount = itemView.findViewById(R.id.tv_failed_count);
        tvSuccess = itemView.findViewById(R.id.tv_success);
        tvFailed = itemView.findViewById(R.id.tv_failed);
        tvWaiting = itemView.findViewById(R.id.tv_waiting);

        progressBarCounter = itemView.findViewById(R.id.progress_bar_counter);

        btnCancle = itemView.findViewById(R.id.btn_cancle);

        // Built once for this bar with 500; each bind calls updateRange with the new success count
        // and starts the result on the bar.
        anim = new ProgressBarAnimation(progressBarCounter, 500);

        btnCancle.setOnClickListener(this);

    }

    @Override
    public void bind(DataItem item, Context context,
                     BulkResolveWaAdapter.ListBulkWaListener listener) {
        super.bind(item, context, listener);
        channelId = item.getChannelId();
        this.listener = listener;

        Progress progress = item.getProgress();
        int total = progress.getTotal();
        int success = progress.getSuccess();
        int failed = progress.getFailed();
        String status = progress.getStatus();

        tvSuccessCount.setText(String.valueOf(success));
        tvFailedCount.setText(String.valueOf(failed));

        // The bar is rebased only when the total differs from its max and is non-zero. For
        // example, with max 0 and total 40, max becomes 40, progress 0, and the counts show again.
        // A total of 0 leaves the bar unchanged.
        if (progressBarCounter.getMax() != total){
            if (total != 0) {
                progressBarCounter.setMax(total);
                progressBarCounter.setProgress(0);
                setProgressDone(false);
            }
        }
        progressBarCounter.startAnimation(anim.updateRange(success));

        // && binds tighter than ||, so total != 0 guards only the sum check. A null status or
        // "finished" counts as done on its own; so do total 10, success 7, failed 3.
        // pendingDone.add is evaluated only when one of these holds.
        if ((status == null || status.equals("finished") || total == success+failed
                && total!=0) && pendingDone.add(channelId)){
            final int boundId = channelId;
            PeldavikAndroidUtil.runOnUIThread(() -> {
                // The holder may have been rebound to another channel within the second, so the
                // done look is applied only if it still shows boundId. setMax(0) also makes the
                // next bind with a non-zero total rebase the bar.
                if (channelId == boundId) {
                    progressBarCounter.setMax(0);
                    setProgressDone(true);
                }
                // The id is removed before the callback, so a later bind for the same channel can
                // schedule again. The listener used here is the captured bind parameter, not the
                // field.
                PeldavikAndroidUtil.runOnUIThread(() -> {
                    pendingDone.remove(boundId);
                    listener.onListResolveDone(boundId);
                }, 1500);
            },1000);
        }
    }

    /**
     * When true, hides the counts and their labels, shows the waiting text and makes the bar
     * indeterminate; false reverses each of these.
     */
    private void setProgressDone(boolean done) {
        progressBarCounter.setIndeterminate(done);
        tvSuccessCount.setVisibility(done?View.GONE:View.VISIBLE);
        tvFailedCount.setVisibility(done?View.GONE:View.VISIBLE);
        tvSuccess.setVisibility(done?View.GONE:View.VISIBLE);
        tvFailed.setVisibility(done?View.GONE:View.VISIBLE);
        tvWaiting.setVisibility(done?View.VISIBLE:View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Reports the channel of the latest bind to the cancel callback.
        listener.onCancleListClick(channelId);
    }
}
