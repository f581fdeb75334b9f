package com.beltenex.wbmdsimullytics.constants;

public final class NotificationConstants {

    /**
     * Intent extra holding the deep link a push notification carries.
     */
    public static final String PUSH_DEEP_LINK_KEY = "push_deep_link";

    private NotificationConstants() {
    }
}
