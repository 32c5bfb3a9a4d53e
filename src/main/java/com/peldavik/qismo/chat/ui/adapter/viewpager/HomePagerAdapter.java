/*
 * Builds the home chat-list tabs once, in the constructor, filling titles and fragments by the
 * same SessionManager check. When that check passes there are four tabs (All, Unserved, Served,
 * Resolved); otherwise there are two (Ongoing, Resolved). Every fragment gets the same refresh
 * listener.
 */
package com.peldavik.qismo.chat.ui.adapter.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lordera.agent.ui.common.OnRefreshListListener;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.ui.fragment.ChatAllFragment;
import com.peldavik.qismo.chat.ui.fragment.ChatResolvedFragment;
import com.peldavik.qismo.chat.ui.fragment.ChatServedFragment;
import com.peldavik.qismo.chat.ui.fragment.ChatUnservedFragment;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Independent of how many fragments were built; it must not exceed the list size, or getItem
     * and getPageTitle throw IndexOutOfBoundsException.
     */
    private final int mNumOfTabs;
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mTittle = new ArrayList<>();
    private final OnRefreshListListener view;

    public HomePagerAdapter(FragmentManager fm, int numOfTabs, OnRefreshListListener view) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mNumOfTabs = numOfTabs;
        this.view = view;
        // Both lists are filled only here, before any paging call.
        addFragmentList();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor rather than a new one, so repeated calls
        // for a position give the same fragment.
        return mFragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTittle.get(position);
    }

    /**
     * Returns the live title list itself, so a caller that modifies it changes the titles this
     * adapter reports.
     */
    public List<String> getPageTitle() {
        return mTittle;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    private void addFragmentList() {
        addTittleList();
        // This branch must mirror addTittleList index for index. For example, index 1 pairs
        // "Unserved" with ChatUnservedFragment here, and "Resolved" with ChatResolvedFragment in
        // the else branch.
        if (SessionManager.isLoginNot(SessionManager.AGENT)){
            mFragmentList.add(ChatAllFragment.newInstance(view));
            mFragmentList.add(ChatUnservedFragment.newInstance(view));
            mFragmentList.add(ChatServedFragment.newInstance(view));
            mFragmentList.add(ChatResolvedFragment.newInstance(view));
        } else {
            mFragmentList.add(ChatAllFragment.newInstance(view));
            mFragmentList.add(ChatResolvedFragment.newInstance(view));
        }
    }

    private void addTittleList() {
        if (SessionManager.isLoginNot(SessionManager.AGENT)){
            mTittle.add("All");
            mTittle.add("Unserved");
            mTittle.add("Served");
            mTittle.add("Resolved");
        } else {
            mTittle.add("Ongoing");
            mTittle.add("Resolved");
        }
    }
}
