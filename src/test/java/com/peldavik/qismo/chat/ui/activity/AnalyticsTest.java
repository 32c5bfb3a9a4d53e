/*
 * Checks the analytics screens by the URLs their WebViews load rather than by page content.
 * openAnalytics logs in as a role and opens the screen from Home's drawer. tapTabs clicks the tabs
 * in order, and page waits for each expected URL, built from the test server's url, then
 * stub/analytics/, then the type and query. Calls to the server's stub/app and stub/features
 * change what it reports before or during a test, which switches between the custom page and the
 * contact panel, or drops tabs.
 */
package com.peldavik.qismo.chat.ui.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** G1-G5: the analytics screens, each page loading the URL the server answers into its WebView. */
public class AnalyticsTest extends AppTestCase {
    /**
     * Spinner entries shared by the admin and supervisor screens.
     */
    private static final String OVERALL = "Overall agent analytics", EACH = "Analytics on each agent",
            CUSTOM = "Custom analytics";

    @Test
    public void overallAnalyticsTabsLoadTheirPages() {
        AnalyticAdminActivity analytics = openAnalytics(1);
        // Role 1 sees all three entries, while the agent test expects only two.
        assertEquals(asList(OVERALL, EACH, CUSTOM), entries(analytics.findViewById(R.id.spinner_analytics)));
        TabLayout tabs = analytics.findViewById(R.id.tab_layout);
        assertEquals(asList("General", "Agent Performance", "Chats", "WhatsApp", "Others"), titles(tabs));
        // The first five tabs are tapped in order, each paired with its page type; the query has
        // no agent_id for the overall view.
        tapTabs(analytics, tabs, "?app_code=demo-inbox", "general", "agent-performance", "chats", "wa_logs", "logs");
    }

    @Test
    public void supervisorFindsAnAgentAndOpensTheirAnalytics() {
        AnalyticAdminActivity analytics = openAnalytics(3);
        Spinner spinner = analytics.findViewById(R.id.spinner_analytics);
        assertEquals(asList(OVERALL, EACH, CUSTOM), entries(spinner));
        // Entry 1 is the per-agent list; passing false to setSelection skips the animation.
        spinner.setSelection(1, false);
        waitUntil(() -> analytics.findViewById(R.id.rv_agent) != null);
        RecyclerView list = analytics.findViewById(R.id.rv_agent);
        // Three agents show before the search, and typing dewi narrows the list to one row, which
        // must be laid out before it is read.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        type(analytics.getWindow().getDecorView(), R.id.form_search_agent, "dewi");
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dewi Agent", text(row, R.id.tv_agent_name));
        click(row);
        AnalyticActivity agent = follow(AnalyticActivity.class);
        TabLayout tabs = agent.findViewById(R.id.tab_layout);
        assertEquals(asList("Performance", "Chats", "Others"), titles(tabs));
        // The agent page's query adds agent_id=4, the id of the tapped agent.
        tapTabs(agent, tabs, "?app_code=demo-inbox&agent_id=4", "agent-performance", "chats", "logs");
    }

    @Test
    public void agentSeesOwnAnalyticsAndIsToldToAskTheAdmin() {
        AnalyticAdminActivity analytics = openAnalytics(2);
        Spinner spinner = analytics.findViewById(R.id.spinner_analytics);
        // An agent gets a single own-analytics entry in place of the overall and per-agent ones.
        assertEquals(asList("Agent analytics", CUSTOM), entries(spinner));
        TabLayout tabs = analytics.findViewById(R.id.tab_layout);
        assertEquals(asList("Performance", "Chats", "Others"), titles(tabs));
        tapTabs(analytics, tabs, "?app_code=demo-inbox&agent_id=2", "agent-performance", "chats", "logs");
        spinner.setSelection(1, false);
        page(analytics, "custom_analytic?app_code=demo-inbox&agent_id=2");

        // The change on the server shows only when the custom entry is chosen again, so the test
        // switches to entry 0 and back.
        serverCall("POST", "stub/app", "{\"has_custom_analytics\":false}");
        spinner.setSelection(0, false);
        waitUntil(tabs::isShown);
        spinner.setSelection(1, false);
        waitUntil(() -> analytics.findViewById(R.id.container_text).isShown());
        // For this role the panel asks the user to contact the admin, and the contact button stays
        // hidden.
        assertTrue(text(analytics.getWindow().getDecorView(), R.id.tv_contact_us).endsWith("Please contact your admin"));
        assertFalse(analytics.findViewById(R.id.btn_contact_us).isShown());
    }

    @Test
    public void customAnalyticsOrTheContactPanel() {
        serverCall("POST", "stub/app", "{\"has_custom_analytics\":false}");
        AnalyticAdminActivity analytics = openAnalytics(1);
        Spinner spinner = analytics.findViewById(R.id.spinner_analytics);
        // Clears earlier toasts so that the null check below sees only toasts from this selection.
        ShadowToast.reset();
        spinner.setSelection(2, false);
        waitUntil(() -> analytics.findViewById(R.id.container_text).isShown());
        assertFalse(analytics.findViewById(R.id.web_view).isShown());
        assertNull("a 400 shows only the panel", ShadowToast.getLatestToast());
        click(analytics, R.id.btn_contact_us);
        // The contact button starts a view intent, which waitForStartedActivity returns.
        Intent link = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.vendor.example/contact", link.getDataString());

        // With custom analytics turned on, choosing entry 2 again loads the custom page in the
        // WebView.
        serverCall("POST", "stub/app", "{\"has_custom_analytics\":true}");
        spinner.setSelection(0, false);
        waitUntil(analytics.findViewById(R.id.tab_layout)::isShown);
        spinner.setSelection(2, false);
        page(analytics, "custom_analytic?app_code=demo-inbox");
        assertTrue(analytics.findViewById(R.id.web_view).isShown());
    }

    @Test
    public void whatsAppAnalyticsAndCreditsPerChannel() {
        AnalyticAdminActivity analytics = openAnalytics(1);
        TabLayout tabs = analytics.findViewById(R.id.tab_layout);
        // Index 3 is the WhatsApp tab in the admin tab order checked earlier.
        click(tabs.getTabAt(3).view);
        page(analytics, "wa_logs?app_code=demo-inbox");
        click(analytics, R.id.btnCredits);
        Spinner channels = analytics.findViewById(R.id.spinnerWaChannel);
        waitUntil(() -> channels.getAdapter() != null);
        assertEquals(asList("WA Sales", "WA Support", "WA Jakarta", "WA Surabaya"), entries(channels));
        // The credit page loads for channel 11 before any channel is chosen; selecting index 1
        // switches to 12.
        page(analytics, "wa_credit_logs?app_code=demo-inbox&wa_channel_id=11");
        channels.setSelection(1, false);
        page(analytics, "wa_credit_logs?app_code=demo-inbox&wa_channel_id=12");
        click(analytics, R.id.btnWhatsApp);
        page(analytics, "wa_logs?app_code=demo-inbox");
        // Back on the WhatsApp logs, the channel spinner is hidden.
        assertFalse(channels.isShown());
    }

    /** Feature statuses: 2 drops a tab or an entry (the pages keep their places), 3 shows the disabled dialog. */
    @Test
    public void featuresDropOrDisableAnalytics() {
        serverCall("POST", "stub/features", "{\"AGENT_ANALYTICS_WA\":2,\"CUSTOM_ANALYTICS\":3}");
        AnalyticAdminActivity analytics = openAnalytics(1);
        TabLayout tabs = analytics.findViewById(R.id.tab_layout);
        assertEquals(asList("General", "Agent Performance", "Chats", "Others"), titles(tabs));
        // With WhatsApp dropped, index 3 is now Others, and it loads the logs page.
        click(tabs.getTabAt(3).view);
        page(analytics, "logs?app_code=demo-inbox");

        ((Spinner) analytics.findViewById(R.id.spinner_analytics)).setSelection(2, false);
        // Choosing the custom entry, whose status is 3, brings up the disabled-feature dialog and
        // hides the tabs.
        waitForAlert(analytics.getString(R.string.disble_feture));
        assertFalse(tabs.isShown());
    }

    /** Logs in as the role and opens Analytics from Home's drawer once Home has its channels. */
    private AnalyticAdminActivity openAnalytics(int role) {
        HomePageTabActivity home = loginAs(role);
        // Polls a static flag until it is true before touching the drawer.
        waitUntil(() -> ChatConstant.IS_WA_CHANNEL_FOUND);
        tapDrawerItem(home, R.id.tv_analytics);
        AnalyticAdminActivity analytics = follow(AnalyticAdminActivity.class);
        // The screen counts as ready once its spinner is shown.
        waitUntil(() -> analytics.findViewById(R.id.spinner_analytics).isShown());
        return analytics;
    }

    /** Taps each tab in turn; each loads the page of its type with the query. */
    private void tapTabs(Activity screen, TabLayout tabs, String query, String... types) {
        for (int i = 0; i < types.length; i++) {
            click(tabs.getTabAt(i).view);
            page(screen, types[i] + query);
        }
    }

    /** Waits until a WebView of the screen has loaded the server's analytics page (type and query). */
    private void page(Activity screen, String typeAndQuery) {
        // The path is appended directly to server().url(), so that url must end with a slash.
        String url = server().url() + "stub/analytics/" + typeAndQuery;
        try {
            // contains checks the last URL of every WebView, so a WebView in any fragment can
            // match.
            waitUntil(() -> loaded(screen.getWindow().getDecorView()).contains(url));
        } catch (AssertionError e) {
            // On timeout, the error lists the URLs that were actually loaded, which shows which
            // page came instead.
            throw new AssertionError("no " + url + " in " + loaded(screen.getWindow().getDecorView()));
        }
    }

    private static List<String> loaded(View view) {
        List<String> urls = new ArrayList<>();
        // Only the last loaded URL of each WebView counts; earlier loads are not kept.
        if (view instanceof WebView) urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            // The recursion visits every descendant, so nested fragments are covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) urls.addAll(loaded(((ViewGroup) view).getChildAt(i)));
        }
        return urls;
    }

    private static List<String> titles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null tab text into the text null instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }
}
