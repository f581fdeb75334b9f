/*
 * Callback for objects registered with the Application to receive messages.
 */
package com.beltenex.baby;

import android.os.Message;

public interface ApplicationMessageHandler {
    
    public boolean handleMessage(Message msg);
    
}
