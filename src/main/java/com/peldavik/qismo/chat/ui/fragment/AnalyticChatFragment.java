/*
 * Shows the "chats" analytics page in a WebView, using the link supplied by
 * AnalyticsChatPresenterImpl. An optional agent account id travels in the fragment arguments. On
 * each resume that id and the session check decide between the general chats request and a
 * per-agent request. The presenter replies through onAnalyticsReadyToLoad or showError, and a
 * progress overlay covers the page until it finishes or a load error arrives.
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
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsChatPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseFragment;

public class AnalyticChatFragment extends BaseFragment implements AnalyticsChatPresenterImpl.AnalyticsChatListener{
    private WebView webView;
    private ProgressBar progress;
    private FrameLayout containerProgress;
    private AnalyticsChatPresenterImpl presenter;
    private String analyticType = "chats";

    /**
     * Static and shared by all instances. newInstance sets it, and initComponent fills it from
     * ChatMultichannel if it is still null.
     */
    private static UserRepository userRepository;
    /**
     * Kept per fragment in its arguments. A value of 0 means no specific agent was given.
     */
    private int agentAccountId = 0;
    private static final String ARG_AGENT_ACCOUNT_ID = "agent_account_id";

    /**
     * The account id goes into the arguments Bundle, so it stays with this particular fragment
     * rather than in shared static state like the repository.
     */
    public static AnalyticChatFragment newInstance(UserRepository repository, int accountId) {
        userRepository = repository;
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_AGENT_ACCOUNT_ID, accountId);
        return BaseFragment.generateInstance(new AnalyticChatFragment(), bundle);
    }

    @Override
    public void initComponent(Context context) {
        if (userRepository == null) userRepository = ChatMultichannel.getInstance().getUserRepository();
        presenter = new AnalyticsChatPresenterImpl(userRepository, ChatMultichannel.getInstance().getMultichannelRepository());
    }

    @Override
    public void findView(View view) {
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.progress);
        containerProgress = view.findViewById(R.id.container_progress);
    }

    @Override
    public void initView() {
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are enabled for the analytics page. Zoom is allowed by pinch,
        // with the on-screen zoom buttons hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void listener() {
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                containerProgress.setVisibility(View.GONE);
            }

            // This callback also fires for failed sub-resources, so the overlay can clear before
            // the main page completes.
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
        // Re-read on every resume; a missing key gives 0.
        if (getArguments() != null) agentAccountId = getArguments().getInt(ARG_AGENT_ACCOUNT_ID, 0);
        // Example: with isLoginNot(AGENT) true and no id, getAnalytics("chats") runs. With id 42,
        // getAgentAnalytics("chats", 42, null) runs regardless of the session. With isLoginNot
        // false and id 0, the id falls back to userRepository.getAccountId().
        if (SessionManager.isLoginNot(SessionManager.AGENT) && agentAccountId == 0) {
            presenter.getAnalytics(analyticType);
        } else {
            presenter.getAgentAnalytics(analyticType, (agentAccountId == 0) ? userRepository.getAccountId() : agentAccountId, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_analytic;
    }

    @Override
    public void onAnalyticsReadyToLoad(String type, String link) {
        // Links tagged with any type other than "chats" are ignored.
        if (type.equals(analyticType)) {
            webView.loadUrl(link);
        }
    }

    @Override
    public void showError(String type, Throwable throwable) {
        // For this type the overlay is hidden and the error message is shown in a short toast;
        // errors for other types are dropped.
        if (type.equals(analyticType)) {
            progress.setVisibility(View.GONE);
            containerProgress.setVisibility(View.GONE);
            Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
