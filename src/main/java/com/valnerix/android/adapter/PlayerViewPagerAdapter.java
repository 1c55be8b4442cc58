package com.valnerix.android.adapter;

import androidx.fragment.app.FragmentManager;

/**
 * Pages of the player screen: the player, then its queue. Built with the legacy behaviour
 * (super(fm)), so the pages get setUserVisibleHint calls; the queue pages load on the first one.
 */
public class PlayerViewPagerAdapter extends ViewPagerAdapter {

    public PlayerViewPagerAdapter(FragmentManager fm) {
        // Only fm is passed on, which keeps the legacy behaviour the pages rely on.
        super(fm);
    }
}
