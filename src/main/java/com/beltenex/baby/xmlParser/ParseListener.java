/*
 * Callback interface that receives a single string result through onComplete.
 */
package com.beltenex.baby.xmlParser;

public interface ParseListener {
	public void onComplete(String result);
}
