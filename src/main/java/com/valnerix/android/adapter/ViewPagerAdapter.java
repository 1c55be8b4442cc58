package com.valnerix.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the side menu (local menu, then the online menu when it is enabled), in the order they
 * were added with addFrag.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Position n is the n-th fragment added. getItem throws IndexOutOfBoundsException for a
     * position outside 0..getCount()-1.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFrag(Fragment fragment) {
        fragmentList.add(fragment);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
