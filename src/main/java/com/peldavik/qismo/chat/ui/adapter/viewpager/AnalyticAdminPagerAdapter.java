/*
 * Supplies the admin analytics tab fragments to a ViewPager, and the mode passed in picks the
 * layout. Mode 1 gives general, performance and chat tabs, then a fourth tab chosen by the
 * WhatsApp settings. Mode 2 puts the agent list on every position, and any other mode puts the
 * custom fragment on every position. The tab count comes from the caller and is not derived from
 * mode.
 */
package com.peldavik.qismo.chat.ui.adapter.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.qismo.chat.ui.fragment.AnalyticChatFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticCustomFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticGeneralFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticListAgentFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticOthersFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticPerformanceFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticWhatsAppFragment;
import com.peldavik.qismo.chat.ui.fragment.AnalyticsBlankFragment;

public class AnalyticAdminPagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;
    private int waAnalyticsMode;
    private int waCreditsAnalyticsMode;
    private int mode;
    private UserRepository userRepository;
    private boolean isWaChannelFound;

    public AnalyticAdminPagerAdapter(FragmentManager fm, int numOfTabs, UserRepository userRepository,
                                     int mode, boolean isWaChannelFound, int waAnalyticsMode, int waCreditsAnalyticsMode) {
        // With this behaviour only the visible fragment is resumed. Because the state adapter may
        // destroy off-screen fragments and later call getItem again for the same position, getItem
        // builds a fresh instance each time.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.userRepository = userRepository;
        this.isWaChannelFound = isWaChannelFound;
        this.mNumOfTabs = numOfTabs;
        this.mode = mode;
        this.waAnalyticsMode = waAnalyticsMode;
        this.waCreditsAnalyticsMode = waCreditsAnalyticsMode;
    }

    @Override
    public Fragment getItem(int position) {
        if (mode == 1) {
            if (position == 0) {
                return AnalyticGeneralFragment.newInstance(userRepository);
            }

            if (position == 1) {
                // Passes 0 and null for agent and email, where AnalyticPagerAdapter passes a
                // specific agent.
                return AnalyticPerformanceFragment.newInstance(userRepository, 0, null);
            }
            if (position == 2) {
                return AnalyticChatFragment.newInstance(userRepository, 0);

            }

            // Position 3 depends on the WhatsApp channel flag and waAnalyticsMode: mode 3 gives a
            // blank page and mode 1 gives WhatsApp analytics with the credits mode. Any other
            // case, including no channel found, falls through to Others.
            if (position == 3 && isWaChannelFound && waAnalyticsMode == 3) {
                return AnalyticsBlankFragment.newInstance();
            } else if (position == 3 && isWaChannelFound && waAnalyticsMode == 1) {
                return AnalyticWhatsAppFragment.newInstance(userRepository, waCreditsAnalyticsMode);
            } else {
                // Also reached for any position above 3 in mode 1, so extra tabs all show Others.
                return AnalyticOthersFragment.newInstance(userRepository, 0, null);
            }
        } else if (mode == 2) {
            return AnalyticListAgentFragment.newInstance();
        }

        return AnalyticCustomFragment.newInstance(userRepository);
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
