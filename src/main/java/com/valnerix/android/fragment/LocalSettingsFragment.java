/*
 * Shows the audio settings screen built from an XML preference resource and wires its items back
 * to this fragment. onCreate adds the resource, looks up the three preferences by key in
 * initPreferences, and only then attaches the click and change listeners. A click on the full-scan
 * item hands the songs from LocalAudioLoader and both storage paths to Helper.scanFiles. Toggling
 * either checkbox writes its boolean into the default SharedPreferences. Between onStart and
 * onStop the fragment is registered on the default EventBus for sticky Data events.
 */
package com.valnerix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.dataloader.LocalAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    /**
     * The simple class name, compared in onEvent against each entry of an incoming event's tag
     * array.
     */
    private final String TAG = LocalSettingsFragment.class.getSimpleName();

    private Helper helper;

    private SharedPreferences pref;

    /**
     * SearchLocalFragment reads the same "fast_scroll" key as a literal to show or hide its fast
     * scroller, so a rename has to change both places.
     */
    private static final String KEY_FAST_SCROLL = "fast_scroll";
    private static final String KEY_AUTO_SCAN = "auto_scan";
    private static final String KEY_FULL_SCAN = "full_scan";

    private Preference fullScan;
    private CheckBoxPreference fastScroll, autoScan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before initPreferences, because findPreference returns null for keys not in
        // the loaded hierarchy, and the listener loops would then throw a NullPointerException.
        addPreferencesFromResource(R.xml.audio_settings_preferences);
        initPreferences();

        setOnPreferenceClickListener(fullScan);
        setOnPreferenceChangeListener(autoScan, fastScroll);
    }

    /**
     * Left empty; the hierarchy is added in onCreate through addPreferencesFromResource instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void setOnPreferenceChangeListener(CheckBoxPreference... preferences) {
        for (CheckBoxPreference preference : preferences) {
            preference.setOnPreferenceChangeListener(this);
        }
    }

    private void initPreferences() {
        // getActivity() is non-null here because onCreate runs only after the fragment is
        // attached.
        helper = Helper.getInstance(getActivity().getApplicationContext());

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        fullScan = findPreference(KEY_FULL_SCAN);

        fastScroll = findPreference(KEY_FAST_SCROLL);
        autoScan = findPreference(KEY_AUTO_SCAN);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check matters because EventBus throws when the same subscriber is registered twice,
        // for example on a second onStart without a matching onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with onStart, so no events are delivered while the
        // fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Being sticky, the last Data event posted is delivered again on every register in onStart,
     * even if it was posted before this fragment existed; MAIN delivers it on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data messageData) {
        // Events without a tag array are dropped; otherwise only those whose array contains TAG
        // match.
        if (messageData.getTag() == null) {
            return;
        }

        String[] tag = messageData.getTag();
        for (String s : tag) {
            if (s.equals(TAG)) {
                String action = messageData.getAction();
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only fullScan is given this listener, so the key arriving here is always KEY_FULL_SCAN.
        switch (preference.getKey()) {
            case KEY_FULL_SCAN:
                helper.scanFiles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null)),
                        helper.getRemovableInternalStoragePath(),
                        helper.getRemovableSdCardPath(), true,
                        getView());
        }
        // Returning false leaves the click unhandled, so the preference's default click behaviour
        // still runs after the scan starts.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case KEY_FAST_SCROLL:
                // The value is read as a string, so anything other than "true" (ignoring case) is
                // stored as false.
                pref.edit().putBoolean(KEY_FAST_SCROLL, Boolean.parseBoolean(newValue.toString())).apply();
                break;
            case KEY_AUTO_SCAN:
                pref.edit().putBoolean(KEY_AUTO_SCAN, Boolean.parseBoolean(newValue.toString())).apply();
                break;
        }
        // Returning true accepts the change, so the checkbox also updates its shown state and
        // persists the value under its own key.
        return true;
    }
}
