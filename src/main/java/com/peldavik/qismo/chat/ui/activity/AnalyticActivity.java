/*
 * Opens one agent's analytics as three swipeable tabs (Performance, Chats, Others) backed by
 * AnalyticPagerAdapter. The agent id and SDK email come from the launching intent built by
 * generateIntent, and the user repository comes from the ChatMultichannel singleton; both are
 * handed to the adapter. initView depends on initComponent having read the extras and on findView
 * having bound the pager and tab bar, and listener then links pager swipes and tab taps in both
 * directions.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.viewpager.AnalyticPagerAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;

import java.util.Objects;

public class AnalyticActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AnalyticPagerAdapter pagerAdapter;
    private UserRepository userRepository;
    /**
     * Stays 0 when the activity is started without the "data" extra.
     */
    private int agentId = 0;
    private String agentSdkEmail;

    /**
     * The int id travels under the key "data" and the email under "id"; initComponent reads the
     * same keys, so both sides must change together.
     */
    public static void generateIntent(Context context, int id, String agentSdkEmail) {
        Intent intent = new Intent(context, AnalyticActivity.class);
        intent.putExtra("data", id);
        intent.putExtra("id", agentSdkEmail);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_analytic;
    }

    @Override
    public void initComponent(Bundle savedInstance) {
        Intent data = getIntent();
        if (data != null) {
            agentId = data.getIntExtra("data", 0);
            agentSdkEmail = data.getStringExtra("id");
        }
        userRepository = ChatMultichannel.getInstance().getUserRepository();

    }

    @Override
    public void findView() {
        viewPager = findViewById(R.id.container_analytics);
        tabLayout = findViewById(R.id.tab_layout);
    }

    @Override
    public void initView() {
        // Only the title differs for a non-agent session; the tabs are the same either way.
        if (SessionManager.isLoginNot(SessionManager.AGENT))
            Objects.requireNonNull(getSupportActionBar()).setTitle("Analytics another agent");
        tabLayout.addTab(tabLayout.newTab().setText("Performance"));
        tabLayout.addTab(tabLayout.newTab().setText("Chats"));
        tabLayout.addTab(tabLayout.newTab().setText("Others"));

        // The first tab added to an empty TabLayout becomes selected, so this is 0 here and the
        // pager opens on Performance.
        int selectedTab = tabLayout.getSelectedTabPosition();

        pagerAdapter = new AnalyticPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), userRepository,
                agentId, agentSdkEmail, 1);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the tab count keeps all three pages alive instead of destroying the
        // off-screen ones.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
        viewPager.setCurrentItem(selectedTab);

    }

    @Override
    public void listener() {

        // Each listener drives the other widget, so swiping the pager and tapping a tab stay in
        // step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }


}
