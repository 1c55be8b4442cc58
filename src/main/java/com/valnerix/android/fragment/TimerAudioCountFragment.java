/*
 * A number-picker page for a song-count timer whose count is stored under "timer_count" in the
 * default SharedPreferences, with -1 meaning no count is set. onCreateView restores the picker
 * from that value. Between onStart and onStop it receives sticky Data events tagged with this
 * class's name: "startTimerAudioCount" stores the picker's value only while the page is visible to
 * the user, and "stopTimerAudioCount" stores -1. Moving the picker posts a state-switch event to
 * TimerDialog and also stores -1.
 */
package com.valnerix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.dialogbottom.TimerDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;
import com.shawnlin.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerAudioCountFragment extends Fragment implements NumberPicker.OnValueChangeListener {
    private final String TAG = TimerAudioCountFragment.class.getSimpleName();

    private Helper helper;

    private SharedPreferences pref;

    private NumberPicker numberPicker;

    /**
     * False until setUserVisibleHint is called; it gates whether a start event stores the count.
     */
    private boolean isVisibleToUser;

    /**
     * Builds a fresh fragment with no arguments on every call.
     */
    public static Fragment getInstance() {
        return new TimerAudioCountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.helper = Helper.getInstance(getActivity());
        this.pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_audio_count_dark :
                R.layout.lay_frag_audio_count_light, container, false);

        initComponents(view);

        setTimer();

        return view;
    }

    private void setTimer() {
        // -1 is the "not set" marker; in that case the picker keeps the value from its layout.
        int count = pref.getInt("timer_count", -1);
        if (count != -1) {
            numberPicker.setValue(count);
        }
    }

    private void initComponents(View view) {
        this.numberPicker = view.findViewById(R.id.number_picker);
        this.numberPicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Tell the dialog to switch state and reset the stored timer count.
        String[] tag = {TimerDialog.class.getSimpleName()};
        EventBus.getDefault().post(new Data(tag, "switch_state_audio_count"));
        // With -1 stored, the next onCreateView leaves the picker at its layout value instead of
        // restoring the count.
        pref.edit().putInt("timer_count", -1).apply();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded so a start event only stores a count while this page is the one on screen.
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same register-once pattern as the other fragments; EventBus throws when a subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Being sticky, the last matching event is delivered again on each onStart, so a start event
     * can store the current picker value again when the page restarts while visible.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data messageData) {
        if (messageData.getTag() == null) {
            return;
        }

        String[] tag = messageData.getTag();
        for (String s : tag) {
            if (s.equals(TAG)) {
                // A null action is dropped here because a switch on a null string throws a
                // NullPointerException.
                if (messageData.getAction() == null) {
                    return;
                }

                switch (messageData.getAction()) {
                    case "startTimerAudioCount":
                        // Logs the visibility flag at error level each time a start event arrives.
                        Log.e(TAG, String.valueOf(isVisibleToUser));
                        if (isVisibleToUser) {
                            pref.edit().putInt("timer_count", numberPicker.getValue()).apply();
                        }
                        break;
                    case "stopTimerAudioCount":
                        // Reset the stored timer count.
                        pref.edit().putInt("timer_count", -1).apply();
                        break;
                }
            }
        }
    }
}
