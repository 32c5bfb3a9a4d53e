/*
 * Lets the user pick an analytics view from a spinner and rebuilds the tabbed pager for that
 * choice. The presenter loads the profile and feature flags; onGetFeature stores the status of
 * agent, WhatsApp, custom and credit analytics, then fills the spinner, whose entries depend on
 * those statuses and on whether the session is an agent. Each spinner selection runs setPager,
 * which either builds the all-agents tab set in setAllMenuTab, or picks a page mode and tab count
 * and hands them to AnalyticAdminPagerAdapter or, for agents, to AnalyticPagerAdapter with the
 * agent's own account. A status of 2 hides an entry or tab, and 3 keeps the entry but shows the
 * disabled dialog when it is chosen.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.analytics.AnalyticAdminPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.viewpager.AnalyticAdminPagerAdapter;
import com.peldavik.qismo.chat.ui.adapter.viewpager.AnalyticPagerAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AnalyticAdminActivity extends BaseActivity implements AnalyticAdminPresenterImpl.AnalyticAdminListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UserRepository userRepository;
    private AnalyticAdminPresenterImpl presenter;
    private Spinner spinnerAnalytics;
    private ProgressBar progress;

    /**
     * Spinner labels double as keys: setPager compares the selected text with these strings, so
     * changing one changes both what is shown and what is matched.
     */
    private String allAgent="Overall agent analytics";
    private String byAgent="Analytics on each agent";
    private String agent="Agent analytics";
    private String customAnalytic="Custom analytics";

    /**
     * Feature statuses stay 1 until onGetFeature overwrites them; the code only tests for 1, 2 and
     * 3.
     */
    private int customAnalyticsMode=1;
    private int agentAnalyticsMode=1;
    private int waAnalyticsMode=1;
    private int waCreditsAnalyticsMode=1;

    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, AnalyticAdminActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_analytic_admin;
    }

    @Override
    public void initComponent(Bundle savedInstance) {
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        presenter=new AnalyticAdminPresenterImpl(this,
                userRepository,
                ChatMultichannel.getInstance().getChatRoomRepository(),
                ChatMultichannel.getInstance().getMultichannelRepository());
    }

    @Override
    public void findView() {
        viewPager = findViewById(R.id.container_analytics);
        tabLayout = findViewById(R.id.tab_layout);
        spinnerAnalytics=findViewById(R.id.spinner_analytics);
        progress=findViewById(R.id.progress);
    }

    /**
     * The spinner and tab bar are only made visible in onGetFeature, once the presenter reports
     * the features.
     */
    @Override
    public void initView() {
        presenter.getProfile();
        presenter.getFeatures();

    }

    @Override
    public void listener() {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // This listener is the only caller of setPager, so pages are built when the spinner
        // reports a selection, including the first one it reports after setUpSpinner sets its
        // adapter.
        spinnerAnalytics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = parent.getItemAtPosition(position).toString();
                setPager(selectedItemText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onGetFeature(List<FeaturesItem> features) {
        spinnerAnalytics.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        // If the list repeats a name, the last occurrence wins; names not matched keep the default
        // of 1.
        for (FeaturesItem item :features){
            switch (item.getName()){
                case "AGENT_ANALYTICS":
                    agentAnalyticsMode=item.getStatus();
                    List<FeaturesItem> featuresItems=item.getFeatures();
                    // The WhatsApp flag is read only from the child features of AGENT_ANALYTICS,
                    // so it keeps 1 when that parent is absent.
                    for (FeaturesItem feature:featuresItems){
                        if(feature.getName().equals("AGENT_ANALYTICS_WA")){
                            waAnalyticsMode=feature.getStatus();
                        }
                    }
                    break;
                case "CUSTOM_ANALYTICS":
                    customAnalyticsMode=item.getStatus();
                    break;
                case "SELF_TOP_UP_CREDIT":
                    waCreditsAnalyticsMode=item.getStatus();
                    break;
            }
        }
        // Built only after every status is read, since dataListAnalytics filters entries by them.
        setUpSpinner();

    }

    private void setUpSpinner() {
        ArrayAdapter<String> adapterSpinnerAnalytic = new ArrayAdapter<String>(this,
                R.layout.item_custom_spinner,dataListAnalytics()){
            View view;
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passing null instead of convertView inflates each row afresh, so a recycled row
                // never keeps the highlight of a previously selected position.
                view = super.getDropDownView(position, null, parent);
                Drawable background;
                if (position == spinnerAnalytics.getSelectedItemPosition()){
                    background =  ContextCompat.getDrawable(AnalyticAdminActivity.this, R.drawable.rounded_corner_accent);
                }
                else{
                    background =  ContextCompat.getDrawable(AnalyticAdminActivity.this, R.drawable.bg_spinner_dropdown);
                }
                view.setBackground(background);
                return view;
            }
        };

        adapterSpinnerAnalytic.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
        spinnerAnalytics.setAdapter(adapterSpinnerAnalytic);
    }

    private List<String> dataListAnalytics(){
        List<String> dataList=new ArrayList<>();
        if(SessionManager.isLoginNot(SessionManager.AGENT)){
            // The guard covers only allAgent; byAgent is always listed for a non-agent session.
            // For example, a non-agent with agent status 2 and custom status 1 gets [byAgent,
            // customAnalytic], while an agent with custom status 2 gets only [agent].
            if(agentAnalyticsMode!=2)
            dataList.add(allAgent);
            dataList.add(byAgent);
        }
        else {
            dataList.add(agent);
        }

        if(customAnalyticsMode!=2){
            dataList.add(customAnalytic);
        }

        return dataList;
    }


    private void setAllMenuTab(boolean isWAChanelFound){

        tabLayout.addTab(tabLayout.newTab().setText("General"));
        tabLayout.addTab(tabLayout.newTab().setText("Agent Performance"));
        tabLayout.addTab(tabLayout.newTab().setText("Chats"));
        // The WhatsApp tab needs both a WhatsApp channel and a WhatsApp status other than 2; with
        // a channel and status 1 there are five tabs, otherwise four.
        if(isWAChanelFound){
            if(waAnalyticsMode!=2)
            tabLayout.addTab(tabLayout.newTab().setText("WhatsApp"));
        }
        tabLayout.addTab(tabLayout.newTab().setText("Others"));

        int selectedTab = tabLayout.getSelectedTabPosition();
        int tabCount=tabLayout.getTabCount();
        tabLayout.selectTab(tabLayout.getTabAt(selectedTab));


        // The adapter receives the same tab count, so its page count matches the tabs just added,
        // along with the channel flag and both WhatsApp-related statuses.
        AnalyticAdminPagerAdapter adminPagerAdapter=new AnalyticAdminPagerAdapter(getSupportFragmentManager(),tabCount,
                userRepository,1, isWAChanelFound
        ,waAnalyticsMode,waCreditsAnalyticsMode);
        viewPager.setAdapter(adminPagerAdapter);
        // Every page stays alive, as in the agent view: a destroyed page's presenter detaches the
        // shared repository and so cancels the request of the page being shown.
        viewPager.setOffscreenPageLimit(tabCount);
        viewPager.setCurrentItem(selectedTab);

    }

    private void setPager(String selected){
        // Defaults describe a single page in mode 1 opened at position 0; each branch overrides
        // only what it needs.
        int defaultItem =0;
        int tabCount=1;
        int modePager=1;
        int tabLimit=1;

        //allAgent
        if(selected.equals(allAgent) && agentAnalyticsMode==3){
            tabLayout.setVisibility(View.GONE);
            viewPager.removeAllViews();
            showDialogDisable();
        }
        else if (selected.equals(allAgent) && agentAnalyticsMode==1){
            tabLayout.setVisibility(View.VISIBLE);
            setAllMenuTab(ChatConstant.IS_WA_CHANNEL_FOUND);
        }
        // by agent
        else if(selected.equals(byAgent)){
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.GONE);
            // One page in mode 2, with the tab bar hidden.
            modePager=2;

        }

        //agent
        else if (selected.equals(agent)){
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab().setText("Performance"));
            tabLayout.addTab(tabLayout.newTab().setText("Chats"));
            tabLayout.addTab(tabLayout.newTab().setText("Others"));

            // tabCount and tabLimit become 3 so the agent adapter builds all three pages and keeps
            // them alive.
            defaultItem = tabLayout.getSelectedTabPosition();
            tabCount=tabLayout.getTabCount();
            tabLimit=tabLayout.getTabCount();
            tabLayout.selectTab(tabLayout.getTabAt(defaultItem));

        }

        //custom
        else if(selected.equals(customAnalytic) && customAnalyticsMode==3){
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.GONE);
            viewPager.removeAllViews();
            showDialogDisable();

        }

        //custom
        else if(selected.equals(customAnalytic) && customAnalyticsMode==1){
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.GONE);
            modePager=3;
        }
        // allAgent is excluded because setAllMenuTab already set its own adapter; building another
        // here would replace it.
        if(SessionManager.isLoginNot(SessionManager.AGENT) && !selected.equals(allAgent)) {
            AnalyticAdminPagerAdapter adminPagerAdapter = new AnalyticAdminPagerAdapter(getSupportFragmentManager(), tabCount,
                    userRepository,modePager,false,0,0);
            viewPager.setAdapter(adminPagerAdapter);
            viewPager.setOffscreenPageLimit(tabLimit);
            viewPager.setCurrentItem(defaultItem);
        }

        else if(SessionManager.isAgent()){
            AnalyticPagerAdapter pagerAdapter = new AnalyticPagerAdapter(getSupportFragmentManager(), tabCount, userRepository,
                    userRepository.getAccountId(), userRepository.getSdkEmail(), modePager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(tabLimit);
            viewPager.setCurrentItem(defaultItem);
        }

    }

    @Override
    public void errorMessage(String messageError) {
        Toast.makeText(this, messageError, Toast.LENGTH_SHORT).show();
    }

    private void showDialogDisable() {
        CustomAlertDialog dialog= new CustomAlertDialog(this);
        dialog.isFailed(getResources().getString(R.string.disble_feture));
        dialog.setTextBtnClose("Close");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter once the activity is gone, after the base teardown.
        presenter.onDetach();
    }
}
