/*
 * Callback that passes a KeyEvent to whatever implements sendKeyEvent.
 */
package com.beltenex.core;

import android.view.KeyEvent;

public interface KeyEventForDeleteListener {
    /**
     * Sends the KeyEvent
     */
    public void sendKeyEvent(KeyEvent event);
}
