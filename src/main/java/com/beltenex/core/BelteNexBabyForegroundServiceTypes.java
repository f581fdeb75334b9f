/*
 * Declares a JobIntentService subclass whose work handler ignores every intent it receives.
 */
package com.beltenex.core;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class BelteNexBabyForegroundServiceTypes extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
    }

}
