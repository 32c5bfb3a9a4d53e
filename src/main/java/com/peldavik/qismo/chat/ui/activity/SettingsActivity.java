/*
 * Settings screen with two entries: one opens the profile screen, the other opens the app-rating
 * dialog through RatingUtils, which is built with the shared app config.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.util.RatingUtils;

public class SettingsActivity extends BaseActivity  {

    private TextView btnAccountManagement;
    private TextView btnRatingApp;
    private RatingUtils ratingUtils;



    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_settings;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        // RatingUtils needs both this activity and SharedPrefAppConfig, so it is created before
        // listener attaches the click handlers.
        ratingUtils = new RatingUtils(this, SharedPrefAppConfig.getInstance());

    }

    @Override
    public void findView() {
        btnAccountManagement = findViewById(R.id.btn_account_management);
        btnRatingApp = findViewById(R.id.btn_rating_app);
    }

    @Override
    public void initView() {

    }

    @Override
    public void listener() {
        btnAccountManagement.setOnClickListener(n -> {
            ProfileActivity.generateIntent(this);
        });

        btnRatingApp.setOnClickListener(n -> {
            ratingUtils.openDialogRating();

        });
    }

}
