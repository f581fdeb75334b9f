/*
 * Sign-up and login calls that hand the HTTP outcome straight to a ResponseDelegate.
 */
package com.beltenex.baby.regapi;

import com.beltenex.baby.network.ResponseDelegate;

/**
 * Api declaration on registration service.
 */
public interface RegistrationAPI {

    void signUp(String email, String password, String dob, ResponseDelegate delegate);
    void login(String email, String password, ResponseDelegate delegate);
}
