/*
 * Shows a bottom sheet for choosing a sleep timer, with a two-page pager: page 0 is a stopwatch
 * timer and page 1 an audio-count timer, each paired with its own switch section. Switch states
 * are read from the default SharedPreferences, where -1 under "timer_sec" or "timer_count" means
 * that timer is off. Tapping a section toggles its switch and posts start and stop actions over
 * EventBus, addressed to both timer fragments. Turning one timer on always stops the other first.
 * While the sheet is started it is registered on EventBus and unchecks a switch when a sticky Data
 * event tagged with this class's name asks it to. initializeComponents must run before checkTimer
 * or onPageSelected, because it assigns the static pref.
 */
package com.valnerix.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.valnerix.android.R;
import com.valnerix.android.fragment.TimerAudioCountFragment;
import com.valnerix.android.fragment.TimerStopwatchFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerDialog extends BottomSheetDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    private final String TAG = TimerDialog.class.getSimpleName();
    private View view;

    private Helper helper;

    /**
     * This field is static, so it is shared by every instance; it stays null until
     * initializeComponents assigns it.
     */
    private static SharedPreferences pref;

    private RelativeLayout sectionSwitchStopwatch, sectionSwitchAudioCount;
    private Switch switchStopwatch, switchAudioCount;
    private ViewPager viewPager;

    private WormDotsIndicator dotsIndicator;

    private SectionPagerAdapter vpAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);

        helper = Helper.getInstance(getActivity());

        this.view = View.inflate(getActivity(), helper.isThemeDark() ? R.layout.lay_timer_bottom_action_dark : R.layout.lay_timer_bottom_action_light, null);

        initializeComponents(view);

        setDialogStateExpanded(getDialog());

        setViewPager();

        setOnClickListeners(sectionSwitchStopwatch, sectionSwitchAudioCount);

        // Restores the stopwatch switch from the stored preference; it only ever turns the switch
        // on, and the audio-count switch is synced in onPageSelected instead.
        checkTimer();

        return view;
    }

    private void checkTimer() {
        // getInt returns -1 when the key is missing, so any stored value, including 0, counts as a
        // running stopwatch timer.
        if (pref.getInt("timer_sec", -1) != -1) {
            switchStopwatch.setChecked(true);
        }
    }

    /**
     * Set dialog state expanded by default and keep it from being dragged down
     */
    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Any drag snaps the sheet straight back to expanded, so it cannot be swiped away;
                // touching outside it still cancels it.
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View view, int newState) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float slideOffset) {

                    }
                });
            }
        });
    }

    private void initializeComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sectionSwitchStopwatch = view.findViewById(R.id.section_switch_stopwatch);
        sectionSwitchAudioCount = view.findViewById(R.id.section_switch_audio_count);

        switchStopwatch = view.findViewById(R.id.swt_stopwatch);
        switchStopwatch.setOnCheckedChangeListener(this);

        switchAudioCount = view.findViewById(R.id.swt_audio_count);
        switchAudioCount.setOnCheckedChangeListener(this);

        viewPager = view.findViewById(R.id.vp);
        // Page changes decide which switch section is visible and resync that switch from the
        // preferences.
        viewPager.addOnPageChangeListener(this);

        dotsIndicator = view.findViewById(R.id.dots_indicator);
    }

    private void setViewPager() {
        // The child fragment manager ties the two page fragments to this dialog's lifecycle rather
        // than the activity's.
        vpAdapter = new SectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(vpAdapter);

        dotsIndicator.setViewPager(viewPager);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_switch_stopwatch:
                // Tapping an active section only stops its own timer.
                if (switchStopwatch.isChecked()) {
                    switchStopwatch.setChecked(false);
                    sendEventBus("stopTimerStopwatch");
                } else {
                    switchStopwatch.setChecked(true);
                    // The other switch is unchecked and its timer stopped before this one starts,
                    // so at most one timer is switched on from this sheet at a time.
                    switchAudioCount.setChecked(false);
                    sendEventBus("stopTimerAudioCount");
                    sendEventBus("startTimerStopwatch");
                }
                break;

            case R.id.section_switch_audio_count:
                if (switchAudioCount.isChecked()) {
                    switchAudioCount.setChecked(false);
                    sendEventBus("stopTimerAudioCount");
                } else {
                    switchAudioCount.setChecked(true);
                    switchStopwatch.setChecked(false);
                    sendEventBus("stopTimerStopwatch");
                    sendEventBus("startTimerAudioCount");
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With getCount fixed at 2, any position other than 0 is the audio-count page.
        if (position == 0) {
            sectionSwitchStopwatch.setVisibility(View.VISIBLE);
            sectionSwitchAudioCount.setVisibility(View.GONE);

            // Same rule as checkTimer: -1 means unset, so the switch is unchecked; any other
            // stored value checks it.
            if (pref.getInt("timer_sec", -1) == -1) {
                switchStopwatch.setChecked(false);
            } else {
                switchStopwatch.setChecked(true);
            }
        } else {
            sectionSwitchStopwatch.setVisibility(View.GONE);
            sectionSwitchAudioCount.setVisibility(View.VISIBLE);

            if (pref.getInt("timer_count", -1) == -1) {
                switchAudioCount.setChecked(false);
            } else {
                switchAudioCount.setChecked(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the two fixed pages: position 0 gets the stopwatch fragment and every other position
     * gets the audio-count fragment.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return TimerStopwatchFragment.getInstance();
            } else {
                return TimerAudioCountFragment.getInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    private void sendEventBus(String action) {
        // Both fragment names are put in the tag array, so a single post reaches both pages.
        String tag[] = {TimerStopwatchFragment.class.getSimpleName(), TimerAudioCountFragment.class.getSimpleName()};

        EventBus.getDefault().post(new Data(tag, action));
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so registration is skipped if it
        // is already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with onStart, so no events arrive while the views may be
        // gone.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Being sticky, the last posted Data is also delivered on registration in onStart; it runs on
     * the main thread because it changes switches.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() == null) return;

        String tag[] = data.getTag();
        for (String one : tag) {
            // Only events whose tag list includes this class's simple name are handled; the other
            // tags are ignored.
            if (one.equals(TAG)) {

                // A null action ends the whole method, not just this loop iteration.
                if (data.getAction() == null) return;

                switch (data.getAction()) {
                    // Unchecking only updates the switch; no stop event is posted from here.
                    case "switch_state_audio_count":
                        switchAudioCount.setChecked(false);
                        break;

                    case "switch_state_stopwatch":
                        switchStopwatch.setChecked(false);
                        break;
                }
            }
        }
    }
}
