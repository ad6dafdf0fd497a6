/*
 * Callback for reporting a newly chosen timer hour and minute.
 */
package com.eldefen.control;

public interface ITimerSettingInput {
    void onTimeChanged(int Hour, int Minute);
}
