/*
 * Feeds per-agent analytics tabs to a ViewPager. In mode 1, positions 0 to 2 are the performance,
 * chat and others fragments for the given agentId and email. Any other mode shows the custom
 * fragment on every page. The page count is the caller's numOfTabs.
 */
package com.peldavik.qismo.chat.ui.adapter.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.qismo.chat.ui.fragment.AnalyticChatFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticCustomFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticOthersFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticPerformanceFragment;

public class AnalyticPagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;
    private UserRepository userRepository;
    private int agentId;
    private final int mode;
    private String agentSdkEmail;

    public AnalyticPagerAdapter(FragmentManager fm, int numOfTabs, UserRepository userRepository,
                                int agentId, String agentSdkEmail, int mode) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mNumOfTabs = numOfTabs;
        this.userRepository = userRepository;
        this.agentId = agentId;
        this.agentSdkEmail = agentSdkEmail;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int position) {

        if (mode == 1){
            switch (position) {
                case 0:
                    return AnalyticPerformanceFragment.newInstance(userRepository, agentId, agentSdkEmail);
                case 1:
                    return AnalyticChatFragment.newInstance(userRepository, agentId);
                case 2:
                    return AnalyticOthersFragment.newInstance(userRepository, agentId, agentSdkEmail);
                // A position beyond 2 in mode 1 yields null, so numOfTabs must not exceed 3 in
                // that mode.
                default:
                    return null;
            }
        }
        return AnalyticCustomFragment.newInstance(userRepository);
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
