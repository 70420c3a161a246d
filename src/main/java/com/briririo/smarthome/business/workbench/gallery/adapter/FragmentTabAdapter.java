/*
 * Serves a fixed list of fragments as pager pages, with titles from a parallel list. Both lists
 * are kept as given. The page count comes from the fragment list alone, so the title list may be
 * shorter.
 */
package com.briririo.smarthome.business.workbench.gallery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;

    public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    // Page title; falls back to the previous title when there are more pages than titles
    @Override
    public CharSequence getPageTitle(int position) {
        if (position < titles.size()) {
            return titles.get(position);
        }
        // With three titles, page 3 takes the title at index 2.
        return titles.get(position - 1);
    }

}
