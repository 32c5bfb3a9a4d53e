/*
 * Shows WhatsApp analytics pages in a WebView, switching between a message log and a credit log
 * filtered by a WhatsApp channel chosen in a spinner. The fragment only asks the presenter for
 * data. The presenter answers through onAnalyticsReadyToLoad or showError with a type string, and
 * the fragment acts only when that type is one of its two log keys. The WhatsApp button and
 * onResume request the message log. The credits button first fetches the channel list, builds the
 * spinner once, then requests the credit log for the chosen channel id.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.channel.WaChannelsItem;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsOthersPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseFragment;

import java.util.List;

public class AnalyticWhatsAppFragment extends BaseFragment implements AnalyticsOthersPresenterImpl.AnalyticsOthersListener {

    /**
     * Type key for the message log request; incoming results are matched against this and
     * waCreditsLog.
     */
    private final String analyticType = "wa_logs";
    private final String waCreditsLog = "wa_credit_logs";

    /**
     * Static, so the value from the latest newInstance call is the one initComponent passes to the
     * presenter, whichever instance runs it.
     */
    private static UserRepository userRepository;
    private AnalyticsOthersPresenterImpl presenter;

    private WebView webView;
    private ProgressBar progress;
    private FrameLayout containerProgress;
    private Button btnWhatsApp, btnCredits;
    private Spinner spinnerWaChannel;
    private ArrayAdapter<WaChannelsItem> adapter;
    private View containerWv;

    /**
     * Shared by all instances and defaults to 1. A value of 2 hides both tab buttons and strips
     * the WebView container's margins and background; any other value keeps the default layout.
     */
    private static int waCreditsMode = 1;

    public static AnalyticWhatsAppFragment newInstance(UserRepository userRepository, int mode) {
        AnalyticWhatsAppFragment fragment = new AnalyticWhatsAppFragment();
        AnalyticWhatsAppFragment.userRepository = userRepository;
        waCreditsMode = mode;
        return generateInstance(fragment);
    }

    @Override
    public void initComponent(Context context) {
        presenter = new AnalyticsOthersPresenterImpl(userRepository,
                ChatMultichannel.getInstance().getMultichannelRepository(),
                ChatMultichannel.getInstance().getChatRoomRepository());
    }

    @Override
    public void findView(View view) {
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.progress);
        containerProgress = view.findViewById(R.id.container_progress);
        btnWhatsApp = view.findViewById(R.id.btnWhatsApp);
        btnCredits = view.findViewById(R.id.btnCredits);
        spinnerWaChannel = view.findViewById(R.id.spinnerWaChannel);
        containerWv = view.findViewById(R.id.containerWv);
    }

    @Override
    public void initView() {

        if (waCreditsMode == 2){
            btnWhatsApp.setVisibility(View.GONE);
            btnCredits.setVisibility(View.GONE);
            // The cast requires containerWv to sit inside a ConstraintLayout; margins are zeroed
            // so the page fills the area left by the hidden buttons.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) containerWv.getLayoutParams();
            lp.setMargins(0,0,0,0);
            containerWv.setLayoutParams(lp);
            containerWv.setBackground(null);
        }

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Wide viewport plus zoom, with the on-screen zoom controls hidden, lets the user
        // pinch-zoom a desktop-width page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void listener() {
        btnWhatsApp.setOnClickListener(view -> {
            btnCredits.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            btnCredits.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button_secondary));
            btnWhatsApp.setTextColor(ContextCompat.getColor(context, R.color.white));
            btnWhatsApp.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
            // Hidden until onAnalyticsReadyToLoad loads the new URL, so the previous log isn't
            // shown while the request is pending.
            webView.setVisibility(View.INVISIBLE);
            presenter.getAnalytics(analyticType);
            spinnerWaChannel.setVisibility(View.GONE);
        });
        btnCredits.setOnClickListener(view -> {
            btnWhatsApp.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            btnWhatsApp.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button_secondary));
            btnCredits.setTextColor(ContextCompat.getColor(context, R.color.white));
            btnCredits.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button));
            webView.setVisibility(View.INVISIBLE);
            // Channels are fetched on every credits click; onWaChannel either builds the spinner
            // or resets it to the first channel.
            presenter.getWaChannel(this::onWaChannel);
            spinnerWaChannel.setVisibility(View.VISIBLE);
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                containerProgress.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progress.setVisibility(View.GONE);
                containerProgress.setVisibility(View.GONE);
            }
        });
        // Registers this fragment to receive onAnalyticsReadyToLoad and showError from the
        // presenter.
        presenter.setAnalyticsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.getAnalytics(analyticType);
    }

    /**
     * Example: on the first credits click there is no adapter yet, so setUpSpinner builds it. On
     * the second click the adapter exists, so the selection returns to position 0 and channel 0's
     * credit log is requested directly, because setting an already selected position does not fire
     * onItemSelected.
     */
    private void onWaChannel (List<WaChannelsItem> data){

        if (spinnerWaChannel.getAdapter() != null){
            spinnerWaChannel.setSelection(0);
            presenter.getAnalyticsWaCredit(waCreditsLog, adapter.getItem(0).getId());
        } else {
            setUpSpinner(data);
        }
    }

    private void setUpSpinner (List<WaChannelsItem> data){
        adapter = new ArrayAdapter<WaChannelsItem>(context, R.layout.item_custom_spinner, data){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passing null instead of convertView inflates a fresh row each time, so the
                // accent background given to the selected channel is never carried onto a recycled
                // row.
                View view = super.getDropDownView(position, null, parent);
                if (position == spinnerWaChannel.getSelectedItemPosition()){
                    view.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_corner_accent));
                } else {
                    view.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_spinner_dropdown));
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerWaChannel.setAdapter(adapter);

        spinnerWaChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Also fires for the spinner's initial selection after the adapter is set, which
                // requests the first channel's credit log.
                presenter.getAnalyticsWaCredit(waCreditsLog, adapter.getItem(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_analytic_whats_app;
    }

    @Override
    public void onAnalyticsReadyToLoad(String type, String url) {
        // Results for any other type are ignored; a matching URL replaces the current page and
        // makes the WebView visible again.
        if (type.equals(analyticType) || type.equals(waCreditsLog)){
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError(String type, Throwable throwable) {
        // Only errors for the two log types clear the progress overlay and show the throwable's
        // message as a short toast.
        if (type.equals(analyticType) || type.equals(waCreditsLog)){
            progress.setVisibility(View.GONE);
            containerProgress.setVisibility(View.GONE);
            Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
