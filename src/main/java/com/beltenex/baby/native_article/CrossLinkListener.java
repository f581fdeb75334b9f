/*
 * Callback that receives the URL of a clicked cross link.
 */
package com.beltenex.baby.native_article;

public interface CrossLinkListener {

	void onLinkClicked(String url);
}
