/*
 * Shows the blank analytics layout, and on every resume builds a CustomAlertDialog, passes it the
 * disabled-feature string through isFailed and labels its close button Close; the other lifecycle
 * hooks do nothing.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.view.View;

import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.base.BaseFragment;

public class AnalyticsBlankFragment extends BaseFragment {


    public AnalyticsBlankFragment() {
        // Required empty public constructor
    }

    public static AnalyticsBlankFragment newInstance() {
        AnalyticsBlankFragment fragment = new AnalyticsBlankFragment();
        return generateInstance(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dialog is built on every resume, so each return to this screen repeats it.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.isFailed(getResources().getString(com.peldavik.qismo.chat.R.string.disble_feture));
        dialog.setTextBtnClose("Close");
    }

    @Override
    public void initComponent(Context context) {

    }

    @Override
    public void findView(View rootView) {

    }

    @Override
    public void initView() {

    }

    @Override
    public void listener() {

    }

    @Override
    public int getLayout() {
        return R.layout.fragment_analytics_blank;
    }
}
