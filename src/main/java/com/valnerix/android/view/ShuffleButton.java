package com.valnerix.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;

/**
 * The player's shuffle switch. A click flips pref "shuffle_state" between 0 (in order) and 1
 * (random pick), the values the audio services read in playNext and playPrevious, and the icon
 * shows the stored state.
 */
public class ShuffleButton extends AppCompatImageView {

    private final SharedPreferences pref;

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        showState();
    }

    @Override
    public boolean performClick() {
        // Anything other than 1 counts as off and becomes 1. A 1 becomes 0.
        int state = pref.getInt(Constant.pref_shuffle_state, 0) == 1 ? 0 : 1;
        // apply makes the new value readable at once by showState and by the services.
        pref.edit().putInt(Constant.pref_shuffle_state, state).apply();
        showState();
        // Listeners run after the new state is stored.
        return super.performClick();
    }

    private void showState() {
        boolean on = pref.getInt(Constant.pref_shuffle_state, 0) == 1;
        setImageResource(on ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off);
        setContentDescription(getResources().getString(on ? R.string.cd_shuffle_on : R.string.cd_shuffle_off));
    }
}
