/*
 * Hosts a WebView that shows the "general" analytics page, whose URL comes from
 * AnalyticsGeneralPresenterImpl. The BaseFragment hooks create the presenter, find and configure
 * the views, and register the listeners. On each resume the fragment asks the presenter for the
 * link if the session check passes. The presenter answers through onAnalyticsReadyToLoad or
 * showError. A progress overlay covers the page until loading finishes or an error arrives.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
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
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsGeneralPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseFragment;

public class AnalyticAgentFragment extends BaseFragment implements AnalyticsGeneralPresenterImpl.AnalyticsGeneralListener{
    private WebView webView;
    private ProgressBar progress;
    private FrameLayout containerProgress;
    private AnalyticsGeneralPresenterImpl presenter;
    private String analyticType = "general";

    /**
     * Static, so the repository passed to newInstance is shared by every instance of this class.
     * initComponent falls back to the ChatMultichannel repository while it is still null.
     */
    private static UserRepository userRepository;

    public static AnalyticAgentFragment newInstance(UserRepository repository) {
        userRepository = repository;
        return BaseFragment.generateInstance(new AnalyticAgentFragment());
    }

    @Override
    public void initComponent(Context context) {
        if (userRepository == null) userRepository = ChatMultichannel.getInstance().getUserRepository();
        presenter = new AnalyticsGeneralPresenterImpl(userRepository, ChatMultichannel.getInstance().getMultichannelRepository());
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
        // JavaScript and DOM storage are enabled for the analytics page. The wide viewport with
        // built-in zoom allows pinch zooming while the on-screen zoom buttons stay hidden.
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

            // This callback also fires for failed sub-resources, so the overlay may clear before
            // the main page has finished.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progress.setVisibility(View.GONE);
                containerProgress.setVisibility(View.GONE);
            }
        });
        // The presenter reports back through this fragment's onAnalyticsReadyToLoad and showError.
        presenter.setAnalyticsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request is made only when SessionManager.isLoginNot(SessionManager.AGENT) returns
        // true. Otherwise this fragment asks for nothing on resume, and because the check repeats,
        // each qualifying resume triggers a new request.
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            presenter.getAnalytics(analyticType);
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
        // Results carry a type string; anything other than "general" is ignored, so the WebView
        // only loads this fragment's link.
        if (type.equals(analyticType)) {
            webView.loadUrl(link);
        }
    }

    @Override
    public void showError(String type, Throwable throwable) {
        // Errors tagged with another type are ignored. For this type the overlay is hidden and the
        // throwable's message is shown in a short toast.
        if (type.equals(analyticType)) {
            progress.setVisibility(View.GONE);
            containerProgress.setVisibility(View.GONE);
            Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
