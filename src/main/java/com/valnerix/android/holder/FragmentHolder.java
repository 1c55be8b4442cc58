/*
 * Keeps an ordered list of fragment tags in which the most recently added tag is last. Adding a
 * tag that is already present moves it to the end instead of storing it twice. getInstance shares
 * one instance, and later calls return that instance whatever context they pass.
 */
package com.valnerix.android.holder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FragmentHolder {

    private static FragmentHolder instance;

    private List<String> fragmentTagList;
    private final Context context;

    public FragmentHolder(Context context) {
        this.context = context;
        fragmentTagList = new ArrayList<>();
    }

    public static FragmentHolder getInstance(Context context) {
        if (instance == null) {
            instance = new FragmentHolder(context);
        }
        return instance;
    }

    public void resetList() {
        fragmentTagList = null;
        fragmentTagList = new ArrayList<>();
    }

    public void addFragment(String tag) {
        if (!fragmentTagList.contains(tag)) {
            fragmentTagList.add(tag);
        } else {
            fragmentTagList.remove(tag);
            fragmentTagList.add(tag);
        }
    }

    public void removeFragment(String tag) {
        fragmentTagList.remove(tag);
    }

    public List<String> getFragmentTagList() {
        return fragmentTagList;
    }

    public String getLastFragmentTag() {
        // Throws IndexOutOfBoundsException when the list is empty, for example right after
        // resetList.
        return fragmentTagList.get(fragmentTagList.size() - 1);
    }
}
