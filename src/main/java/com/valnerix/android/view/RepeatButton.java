/*
 * Keeps the repeat state in the default shared preferences and mirrors it in the button's image
 * and spoken description. The constructor and each click both end in showState, so the icon is
 * always drawn from the stored value and not from a field; performClick reads the stored value,
 * writes the next one, then redraws.
 */
package com.valnerix.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;

/**
 * The player's repeat switch. pref "repeat_state" is read by the audio services on completion:
 * -1 stops after the last track, 0 repeats the whole list, 1 repeats the track. A click steps
 * -1 -> 0 -> 1 -> -1, and the icon shows the stored state.
 */
public class RepeatButton extends AppCompatImageView {

    /**
     * The default preference file is shared by every instance, so two repeat buttons on screen
     * step one common state.
     */
    private final SharedPreferences pref;

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        showState();
    }

    @Override
    public boolean performClick() {
        int state;
        // An unset key counts as -1; any stored value other than -1 or 0 falls to default and
        // becomes -1, so a stray value such as 5 rejoins the cycle.
        switch (pref.getInt(Constant.pref_repeat_state, -1)) {
            case -1:
                state = 0;
                break;
            case 0:
                state = 1;
                break;
            default:
                state = -1;
                break;
        }
        // apply changes the in-memory preferences at once and writes to disk later, so the read in
        // showState on the next line already sees the new state.
        pref.edit().putInt(Constant.pref_repeat_state, state).apply();
        showState();
        // The click listener runs after the state is stored, so it reads the new value.
        return super.performClick();
    }

    private void showState() {
        // Only 0 and 1 have their own icons; -1 and any other value show the no-repeat icon and
        // description.
        switch (pref.getInt(Constant.pref_repeat_state, -1)) {
            case 0:
                setImageResource(R.drawable.ic_repeat_all);
                setContentDescription(getResources().getString(R.string.cd_repeat_all));
                break;
            case 1:
                setImageResource(R.drawable.ic_repeat_one);
                setContentDescription(getResources().getString(R.string.cd_repeat_one));
                break;
            default:
                setImageResource(R.drawable.ic_repeat_none);
                setContentDescription(getResources().getString(R.string.cd_repeat_none));
                break;
        }
    }
}
