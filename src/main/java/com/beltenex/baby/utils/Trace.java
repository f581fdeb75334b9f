/*
 * Logging facade whose methods all have empty bodies, so every call does nothing.
 * d(GenerateMessage) never calls generateMessage, so no message text is built.
 */
package com.beltenex.baby.utils;

public class Trace
{
    public interface GenerateMessage
    {
        public String generateMessage();
    };

    public static void d(String tag, String message)
    {
    }

    public static void d_logWithInfo(String message)
    {
    }

    public static void i(String tag, String message)
    {
    }

    public static void e(String tag, String message)
    {
    }

    public static void e(String tag, String message, Exception e)
    {
    }

    public static void e(String message)
    {
    }

    public static void w(String tag, String message)
    {
    }

    public static void d(GenerateMessage genMessage){
    }

    public static void d(String message) {
    }
}
