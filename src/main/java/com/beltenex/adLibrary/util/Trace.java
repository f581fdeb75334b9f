package com.beltenex.adLibrary.util;

/**
 * The library logs through the app's Trace; its static methods are inherited.
 */
public class Trace extends com.beltenex.baby.utils.Trace {
}
