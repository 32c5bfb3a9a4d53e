/*
 * Shows the "agent-performance" analytics page in a WebView, either account-wide or for one agent.
 * Each onResume asks the presenter for a link, and the presenter answers through
 * onAnalyticsReadyToLoad or showError. Both callbacks act only when their type matches this
 * fragment's type, and the WebView then loads the given link. The progress overlay is hidden when
 * the page finishes, when the WebView reports an error, or when the presenter reports one.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsPerformancePresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseFragment;

public class AnalyticPerformanceFragment extends BaseFragment implements AnalyticsPerformancePresenterImpl.AnalyticsPerformanceListener {

    private WebView webView;
    private ProgressBar progress;
    private FrameLayout containerProgress;
    private AnalyticsPerformancePresenterImpl presenter;
    /**
     * Analytics type sent to the presenter and matched against each callback's type.
     */
    private String analyticType = "agent-performance";
    /**
     * The repository is static and shared by all instances. The agent id and email are kept per
     * fragment in its arguments.
     */
    private static UserRepository userRepository;
    private int agentAccountId;
    /**
     * Replaced from the arguments in initComponent, so the empty default never reaches the
     * presenter.
     */
    private String agentAccountSdkEmail = "";
    private static final String ARG_AGENT_ACCOUNT_ID = "agent_account_id";
    private static final String ARG_AGENT_ACCOUNT_SDK_EMAIL = "agent_account_sdk_email";

    @Override
    public int getLayout() {
        return R.layout.fragment_analytic;
    }

    /**
     * Overwrites the static repository for every instance and stores the agent id and sdk email in
     * the arguments; an id of 0 means no agent was chosen.
     */
    public static AnalyticPerformanceFragment newInstance(UserRepository repository, int id, String sdkEmail) {
        userRepository = repository;
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_AGENT_ACCOUNT_ID, id);
        bundle.putString(ARG_AGENT_ACCOUNT_SDK_EMAIL, sdkEmail);
        return generateInstance(new AnalyticPerformanceFragment(), bundle);
    }

    @Override
    public void initComponent(Context context) {
        // The static field is empty if the fragment is recreated in a new process from its saved
        // arguments, so the shared repository is used instead.
        synchronized (this) {
            if (userRepository == null) {
                userRepository = ChatMultichannel.getInstance().getUserRepository();
            }
        }
        agentAccountId = getArguments().getInt(ARG_AGENT_ACCOUNT_ID);
        agentAccountSdkEmail = getArguments().getString(ARG_AGENT_ACCOUNT_SDK_EMAIL);
        presenter = new AnalyticsPerformancePresenterImpl(userRepository, ChatMultichannel.getInstance().getMultichannelRepository());
    }

    @Override
    public void findView(View view) {
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.progress);
        containerProgress = view.findViewById(R.id.container_progress);
    }

    @Override
    public void initView() {
        // A wide viewport with built-in pinch zoom, with the on-screen zoom buttons hidden, lets a
        // wide page be zoomed by gesture.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void listener() {
        // The overlay is hidden whether the page finishes loading or reports an error.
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
        presenter.setAnalyticsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with agentAccountId 0 and isLoginNot(AGENT) false, getAgentAnalytics gets the
        // session's own account id from userRepository. The link is requested again on every
        // resume.
        if (SessionManager.isLoginNot(SessionManager.AGENT) && agentAccountId == 0) {
            presenter.getAnalytics(analyticType);
        } else {
            presenter.getAgentAnalytics(analyticType, agentAccountId == 0 ? userRepository.getAccountId() : agentAccountId, agentAccountSdkEmail);
        }
    }

    @Override
    public void onAnalyticsReadyToLoad(String type, String link) {
        // Callbacks for other analytic types are ignored.
        if (type.equals(analyticType)) {
            webView.loadUrl(link);
        }
    }

    @Override
    public void showError(String type, Throwable throwable) {
        if (type.equals(analyticType)) {
            progress.setVisibility(View.GONE);
            containerProgress.setVisibility(View.GONE);
            // The error is shown to the user as a short toast with the throwable's message.
            Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
