package com.beltenex.wbmdsimullytics.model;

/**
 * The user id one analytics platform knows the user by.
 */
public class PlatformUserConfig {

    private final String name;
    private final String userId;

    public PlatformUserConfig(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }
}
