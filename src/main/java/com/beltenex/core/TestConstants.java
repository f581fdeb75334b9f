/*
 * Builds one image path when the class loads, so Application.get() must already return an
 * application whose directory is set.
 */
package com.beltenex.core;

import com.beltenex.baby.Application;

public class TestConstants {
	public static final String IMAGE_PATH = Application.get().getApp_Directory()+"week1@2x.jpg";
}
