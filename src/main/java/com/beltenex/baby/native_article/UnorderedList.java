/*
 * Holds the text of one list entry together with an integer level.
 */
package com.beltenex.baby.native_article;

public class UnorderedList{
	public CharSequence payload;
	public int level;
}
