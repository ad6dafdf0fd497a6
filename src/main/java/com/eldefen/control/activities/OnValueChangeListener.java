/*
 * Callback interface with a single method that receives a new integer value.
 */
package com.eldefen.control.activities;

public interface OnValueChangeListener {


    void onValueChange(int newValue);
}
