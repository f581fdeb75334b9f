/*
 * Reports whether a LocalActivityManager was given; destroy returns true for any non-null manager.
 */
package com.beltenex.core;

import android.app.LocalActivityManager;

public class LocalActivityManagerHelper {
    public static boolean destroy(String hash, LocalActivityManager lam) {
      if (lam != null) {
        return true;
      }
      return false;
    }
}
