/*
 * Loads the user's app center widgets and lists the ones marked for mobile as tappable rows.
 * initView starts the request on an io thread and delivers the result on the main thread to
 * onSuccess or onError; the returned Subscription is kept so onDestroy can cancel it. onSuccess
 * inflates one row per mobile widget through addContentToView, and setEmptyView then swaps the
 * progress bar for either the list or the empty view. Tapping an active row opens
 * AppCenterWidgetContentActivity with the room id from the launching intent and the widget's
 * iframe URL and title.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.remote.AppCenterRequestApi;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.base.BaseActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AppCenterWidgetActivity extends BaseActivity {
    private LinearLayout containerContent;
    private View emptyView;
    private ProgressBar progressLoading;

    /**
     * Stays 0 when the "id" extra is missing; it is only forwarded to the widget content screen.
     */
    private long roomId=0;
    private Subscription widgetSubscription;

    public static void generateIntent(Context context, long roomId) {
        Intent intent = new Intent(context, AppCenterWidgetActivity.class);
        intent.putExtra("id",roomId);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_app_center_widget;
    }

    @Override
    public void initComponent(Bundle savedInstance) {
        Intent data=getIntent();
        if (data != null) {
            roomId=data.getLongExtra("id",0);
        }
    }

    @Override
    public void findView() {
        containerContent = findViewById(R.id.containerConetent);
        emptyView = findViewById(R.id.emptyView);
        progressLoading = findViewById(R.id.progressLoading);
    }

    @Override
    public void initView() {
        widgetSubscription = new AppCenterRequestApi().initializeComponent(ChatMultichannel.getInstance().getUserRepository())
                .getMyWidget()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccess,this::onError);
    }

    @Override
    public void listener() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling before teardown stops onSuccess or onError from reaching the views of a
        // destroyed activity.
        if (widgetSubscription != null && !widgetSubscription.isUnsubscribed()) {
            widgetSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void onSuccess(JsonObject object){
        JsonArray data=object.getAsJsonArray("data");
        // Cleared first so a repeated delivery does not stack rows.
        containerContent.removeAllViews();
        boolean isEmpty=true;
        if(data.size()>0){
            int margin=dpToPx(8);
            for(int i=0;i<data.size();i++){
                JsonObject jsonObject=data.get(i).getAsJsonObject();
                // A missing is_mobile counts as false. With three entries where only one has
                // is_mobile true, one row is added and isEmpty becomes false; with none, the empty
                // view is shown.
                boolean isMobile =  jsonObject.has("is_mobile") && jsonObject.get("is_mobile").getAsBoolean() ? true:false;
                if(isMobile){
                    addContentToView(jsonObject,margin);
                    isEmpty=false;
                }

            }
        }
        setEmptyView(isEmpty);
    }

    private void onError(Throwable throwable){
        throwable.printStackTrace();
        // Any failure ends in the empty state, which also hides the progress bar.
        setEmptyView(true);
    }

    private void addContentToView(JsonObject data,int margin){
        // Inflated without a parent, so the layout params are set by hand below.
        View content= LayoutInflater.from(this).inflate(R.layout.item_app_center,null,false);
        TextView title=content.findViewById(R.id.tvTitle);
        ImageView icon=content.findViewById(R.id.ivIcon);


        title.setText(data.get("button_name").getAsString());
        String urlImage=data.get("icon_url").getAsString();
        ImageManager.renderIcon(urlImage,icon,urlImage);
        boolean isActive=data.get("is_active").getAsBoolean();
        // Inactive widgets get only a border and no click listener, so tapping them does nothing.
        if(isActive) {
            content.setOnClickListener(v -> {
                // The URL and title are read when the row is tapped, not when it is built.
                String iframeUrl = data.get("iframe_url").getAsString();
                String titleWidget=data.get("title").getAsString();
                AppCenterWidgetContentActivity.generateIntent(this,roomId,iframeUrl,titleWidget);
            });
        }else {
            Drawable border=ContextCompat.getDrawable(this,  R.drawable.bg_rounded_border_select);
            content.setBackground(border);
        }
        LinearLayout.LayoutParams params=new  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0,margin,0,margin);
        content.setLayoutParams(params);
        containerContent.addView(content);

    }

    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates: 8 dp at density 2.625 gives 21.0, so 21 px; at density 1.5 it gives
        // 12.
        return (int) (dp * density);
    }

    private void setEmptyView(boolean status){
        // The progress bar is hidden in both outcomes; true shows the empty view and hides the
        // list, false does the reverse.
        progressLoading.setVisibility(View.GONE);
        containerContent.setVisibility(status ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(status ? View.VISIBLE : View.GONE);
    }
}
