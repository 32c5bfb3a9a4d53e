/*
 * Shows the "custom_analytic" page in a WebView, loading the link that
 * AnalyticsCustomPresenterImpl returns. On an error the WebView is replaced by a text panel with a
 * contact button, which opens a Custom Tab. For agent sessions the panel text is extended and the
 * button is hidden. Each resume requests either the general page or the current account's agent
 * page, depending on the session check.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.HttpErrorUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticsCustomPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseFragment;
import com.peldavik.sdk.chat.core.PeldavikCore;

public class AnalyticCustomFragment extends BaseFragment implements AnalyticsCustomPresenterImpl.AnalyticsCustomlListener{
    private WebView webView;
    private ProgressBar progress;
    private FrameLayout containerProgress;
    private AnalyticsCustomPresenterImpl presenter;
    private String analyticType = "custom_analytic";
    private Button btnContactUs;
    private TextView tvContactUs;
    private ViewGroup containerText;

    /**
     * Static, so the repository from the latest newInstance call is shared by every instance.
     * initComponent falls back to ChatMultichannel's repository when it is null.
     */
    private static UserRepository userRepository;

    public static AnalyticCustomFragment newInstance(UserRepository repository) {
        userRepository = repository;
        return BaseFragment.generateInstance(new AnalyticCustomFragment());
    }

    @Override
    public void initComponent(Context context) {
        if (userRepository == null) userRepository = ChatMultichannel.getInstance().getUserRepository();
        presenter = new AnalyticsCustomPresenterImpl(userRepository, ChatMultichannel.getInstance().getMultichannelRepository());
    }

    @Override
    public void findView(View view) {
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.progress);
        containerProgress = view.findViewById(R.id.container_progress);
        containerText = view.findViewById(R.id.container_text);
        btnContactUs = view.findViewById(R.id.btn_contact_us);
        tvContactUs = view.findViewById(R.id.tv_contact_us);
    }

    @Override
    public void initView() {
        // JavaScript and DOM storage are on for the analytics page; pinch zoom works while the
        // zoom buttons stay hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Appends a suffix to the text already in the layout instead of replacing it. It also
        // removes the button, so agents see only the text and have no contact link.
        if (SessionManager.isAgent()) {
            String textContact = tvContactUs.getText().toString() + " Please contact your admin";
            tvContactUs.setText(textContact);
            btnContactUs.setVisibility(View.GONE);
        }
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

            // This callback also fires for failed sub-resources, so the overlay may disappear
            // before the main page finishes.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progress.setVisibility(View.GONE);
                containerProgress.setVisibility(View.GONE);
            }
        });
        presenter.setAnalyticsListener(this);
        // Opens the fixed contact page in a Custom Tab rather than in this fragment's WebView.
        btnContactUs.setOnClickListener(v -> {
            openLink("https://www.vendor.example/contact");
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // When isLoginNot(AGENT) is false, the agent request uses the logged-in account id from
        // userRepository, with null as the third argument.
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            presenter.getAnalytics(analyticType);
        } else {
            presenter.getAgentAnalytics(analyticType, userRepository.getAccountId(), null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_custom_analytic;
    }

    @Override
    public void onAnalyticsReadyToLoad(String type, String link) {
        // Only a link tagged "custom_analytic" is loaded; other types are ignored.
        if (type.equals(analyticType)) {
            webView.loadUrl(link);
        }
    }

    @Override
    public void showError(String type, Throwable throwable) {
        // Switches to the text panel instead of only hiding the overlay. The toast is skipped when
        // HttpErrorUtils.validateError(throwable, 400) returns true, so in that case only the
        // panel appears.
        if (type.equals(analyticType)) {
            containerText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            if (!HttpErrorUtils.validateError(throwable, 400)) {
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a Custom Tab that shows the page title, a share menu item and a toolbar that hides on
     * scroll, then launches the URL with the fragment's context.
     */
    private void openLink(String url) {
        // The toolbar colour is resolved from the PeldavikCore application context, not from the
        // fragment's context.
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(PeldavikCore.getApps(), com.peldavik.qismo.chat.R.color.colorPrimary))
                .setShowTitle(true)
                .addDefaultShareMenuItem()
                .enableUrlBarHiding();

        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }
}
