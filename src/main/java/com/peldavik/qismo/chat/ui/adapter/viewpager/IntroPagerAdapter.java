/*
 * Pages through intro slides in which each page is the slide view itself rather than a fragment.
 * Callers add slides, and getCount and instantiateItem index into that list in insertion order.
 */
package com.peldavik.qismo.chat.ui.adapter.viewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.peldavik.qismo.chat.ui.view.SlideIntroView;

import java.util.ArrayList;
import java.util.List;

public final class IntroPagerAdapter extends PagerAdapter {
    private final List<SlideIntroView> items = new ArrayList<>();

    public void add(SlideIntroView slideIntroView) {
        // contains uses equals, so adding the same slide again is ignored instead of giving one
        // view two pages.
        if (!items.contains(slideIntroView)) {
            items.add(slideIntroView);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view, so identity comparison matches a
        // page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Attaches the slide and returns it as the key; destroyItem detaches it, so a slide sits
        // in the container only while its page is kept.
        container.addView(items.get(position));
        return items.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
