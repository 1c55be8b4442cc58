/*
 * Single callback told the integer position whenever a change occurs.
 */
package com.valnerix.android.listener;

public interface ChartTopListener {
    void onChange(int position);
}
