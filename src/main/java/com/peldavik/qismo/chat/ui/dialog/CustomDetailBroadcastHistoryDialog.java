/*
 * Read-only dialog showing one broadcast log entry: send time, message, template name and delivery
 * status. setData must be called before the first show, since initView reads the item once in
 * onCreate. With no item set, the layout's default texts stay. The close button only dismisses.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lordera.agent.data.model.broadcasthistory.BroadcastLogsItem;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.peldavik.qismo.chat.R;

import java.util.Date;

public class CustomDetailBroadcastHistoryDialog extends Dialog {

    /**
     * Null until setData is called. Calling setData after the first show does not refresh the
     * views.
     */
    private BroadcastLogsItem logsItem;

    private Context context;

    private Button btnClose;
    private TextView tvTime, tvMessage, tvName, tvStatus;

    public  CustomDetailBroadcastHistoryDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_detail_broadcast_history_dialog);

        setWindowDialog();

        findView();
        initView();
        listener();
    }

    private void setWindowDialog(){
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(null);
    }

    private void findView(){
        btnClose = findViewById(R.id.btn_close);
        tvTime = findViewById(R.id.tv_broadcast_time);
        tvMessage = findViewById(R.id.tv_broadcast_message);
        tvName = findViewById(R.id.tv_broadcast_name);
        tvStatus = findViewById(R.id.tv_broadcast_status);
    }

    private void initView(){
        if (logsItem != null){
            // getSentAt is parsed into a Date, and a date part and a time part are formatted from
            // it. A date part D and time part T are joined as "D (T)".
            Date date = MulticahnnelDateUtils.getDateTimeMultichannel(logsItem.getSentAt());
            String dataString = MulticahnnelDateUtils.getDateStringFromDateTimeline(date);
            String time = MulticahnnelDateUtils.getFullTime(date);
            String timeString = dataString + " (" + time + ")";
            tvTime.setText(timeString);

            tvMessage.setText(logsItem.getMessage());
            tvName.setText(logsItem.getTemplateName());

            String status;
            int statusInt = logsItem.getStatus();

            // Codes 1, 2 and 3 map to the first three labels in order. Any other value, such as 0,
            // 4 or a negative, falls through to "Read".
            if (statusInt == 1){
                status = "Pendding";
            } else if (statusInt == 2){
                status = "Sending";
            }else if (statusInt == 3){
                status = "Delivered";
            } else {
                status = "Read";
            }

            tvStatus.setText(status);
        }
    }

    private void listener() {
        btnClose.setOnClickListener(view -> {
            dismiss();
        });
    }


    public void setData(BroadcastLogsItem logsItem){
        this.logsItem = logsItem;
    }

}
