/*
 * Single-method callback that supplies a cookie string when asked.
 */
package com.beltenex.baby.regapi;

public interface GetCookie {
    String getCookie();
}
