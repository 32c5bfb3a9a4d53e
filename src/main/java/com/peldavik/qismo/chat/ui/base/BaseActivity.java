/*
 * Base class for screens. onCreate inflates getLayout() and runs initComponent. It then binds the
 * toolbar and calls findView, initView and listener in that order, unless ChatMultichannel reports
 * that a forced logout is needed. From onResume until onStop the activity is registered with
 * UnauthorizedUtils, and an unauthorized event then opens a dialog on the UI thread.
 */
package com.peldavik.qismo.chat.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.util.MultichannelContextUtils;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import org.greenrobot.eventbus.Subscribe;

abstract public class BaseActivity extends AppCompatActivity implements BaseInterface.BaseActivityInterface, UnauthorizedUtils.Listener {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initComponent(savedInstanceState);
        // When a forced logout is needed, all view setup is skipped. Subclasses must not assume
        // findView or initView ran, and toolbar stays null.
        if (!ChatMultichannel.getInstance().needForceLogout(this)) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            findView();
            initView();
            listener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnauthorizedUtils.register(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        UnauthorizedUtils.unRegister(this);
    }

    @Subscribe
    @Override
    public void onUnauthorized(UnauthorizedUtils.UnauthorizedEvent event) {
        // An EventBus subscriber with the default thread mode runs on the posting thread, so the
        // dialog is posted to the UI thread. It is opened only if the context check still passes
        // at that moment.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            if(MultichannelContextUtils.isValid(this)){
                UnauthorizedUtils.openDialog(this, event);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up acts as back only when a toolbar was bound in onCreate. Otherwise the item goes
        // to the default handling.
        if (toolbar != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getViewClass() {
        return this;
    }
}
