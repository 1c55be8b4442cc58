/*
 * A page with a circular timer whose time in seconds is stored under "timer_sec" in the default
 * SharedPreferences, with -1 meaning not running. onCreateView restores it: a stored value is
 * loaded into the view and the timer started, otherwise the view is set to 0. Between onStart and
 * onStop, sticky Data events tagged with this class's name start the timer (only while visible,
 * raised to at least MIN_SEC) or stop it. Callbacks from the view start or stop TimerService and
 * post state-switch events to TimerDialog.
 */
package com.valnerix.android.fragment;

import android.content.Intent;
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
import com.valnerix.android.service.TimerService;
import com.valnerix.android.view.CircleTimerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerStopwatchFragment extends Fragment implements CircleTimerView.CircleTimerListener {
    private final String TAG = TimerStopwatchFragment.class.getSimpleName();

    private Helper helper;

    private SharedPreferences pref;

    /**
     * Lowest time a start event runs with: a view showing 25 is raised to 60 before starting,
     * while 90 is left as it is.
     */
    private static final int MIN_SEC = 60;

    private CircleTimerView circleTimerView;

    private static TimerStopwatchFragment instance;

    private boolean isVisibleToUser;

    public static Fragment getInstance() {
        if (instance == null) {
            instance = new TimerStopwatchFragment();
        }
        return new TimerStopwatchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.helper = Helper.getInstance(getActivity());
        this.pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_stopwatch_dark :
                R.layout.lay_frag_stopwatch_light, container, false);

        initComponents(view);

        setTimer();

        return view;
    }

    private void initComponents(View view) {
        this.circleTimerView = view.findViewById(R.id.ctv);
        // Makes this fragment receive the view's start, pause, stop and value callbacks.
        this.circleTimerView.setCircleTimerListener(this);
    }

    private void setTimer() {
        // This is the same value written from getCurrentTime(), which is
        // at least MIN_SEC (60) when a start event sets it.
        int seconds = pref.getInt("timer_sec", -1);
        if (seconds != -1) {
            // The time is set before startTimer so the view starts from the stored seconds rather
            // than from 0.
            circleTimerView.setCurrentTime(seconds);
            circleTimerView.startTimer();
        } else {
            circleTimerView.setCurrentTime(0);
        }
    }

    @Override
    public void onTimerSetValueChanged(int timeInSeconds) {

    }

    @Override
    public void onTimerStop() {
        // Only notifies the dialog; the stored "timer_sec" value is left unchanged here.
        String[] tag = {TimerDialog.class.getSimpleName()};
        EventBus.getDefault().post(new Data(tag, "switch_state_stopwatch"));
    }

    @Override
    public void onTimerStart(int timeInSeconds) {
        // The view can call back after the fragment is detached, when getActivity() is null and no
        // Intent can be built.
        if (getActivity() == null) {
            return;
        }

        // Started through the application context, so the service's start is not tied to this
        // activity; onTimerPause stops the same service class.
        getActivity().getApplicationContext().startService(new Intent(getActivity(), TimerService.class));
    }

    @Override
    public void onTimerPause(int timeInSeconds) {
        if (getActivity() == null) {
            return;
        }

        getActivity().getApplicationContext().stopService(new Intent(getActivity(), TimerService.class));
    }

    @Override
    public void onTimerTimingValueChanged(int timingInSeconds) {

    }

    @Override
    public void onTimerSetValueChange(int timingInSeconds) {
        // Only a positive value triggers the reset: setting 30 posts the switch, pauses the view
        // and stores -1, while 0 does nothing.
        if (timingInSeconds > 0) {
            // Tell the dialog to switch state, pause the timer and reset the stored time.
            String[] tag = {TimerDialog.class.getSimpleName()};
            EventBus.getDefault().post(new Data(tag, "switch_state_stopwatch"));

            circleTimerView.pauseTimer();
            pref.edit().putInt("timer_sec", -1).apply();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded so a start event only acts while this page is the one on screen.
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data messageData) {
        if (messageData.getTag() == null) {
            return;
        }

        String[] tag = messageData.getTag();
        for (String s : tag) {
            if (s.equals(TAG)) {
                if (messageData.getAction() == null) {
                    return;
                }

                // As in the audio-count page, a null action has already returned above, since a
                // switch on a null string would throw.
                switch (messageData.getAction()) {
                    case "startTimerStopwatch":
                        Log.e(TAG, String.valueOf(isVisibleToUser));
                        if (isVisibleToUser) {
                            // Example: a view at 0 seconds becomes 60, one at 120 stays at 120.
                            if (circleTimerView.getCurrentTime() < MIN_SEC) {
                                circleTimerView.setCurrentTime(MIN_SEC);
                            }
                            circleTimerView.startTimer();
                            // Read after startTimer, so the stored value is the time the view
                            // reports at that moment, and setTimer restores it on the next
                            // onCreateView.
                            pref.edit().putInt("timer_sec", circleTimerView.getCurrentTime()).apply();
                        }
                        break;
                    case "stopTimerStopwatch":
                        // Unlike the start case, this does not check visibility, so the page
                        // pauses and clears the stored time even when it is not on screen.
                        circleTimerView.pauseTimer();
                        pref.edit().putInt("timer_sec", -1).apply();
                        break;
                }
            }
        }
    }
}
