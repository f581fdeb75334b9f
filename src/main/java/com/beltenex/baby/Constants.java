package com.beltenex.baby;

/**
 * App-wide constants. The card ratios are the share of the usable screen height (screen minus
 * footer and status bar) that a home feed card takes.
 */
public class Constants {

	public static final double QA_CARD_RATIO = 0.5;
	public static final double ASKDR_CARD_RATIO = 0.5;
	public static final double FEATURE_CARD_RATIO = 0.5;
	public static final double MILESTONE_CARD_RATIO = 0.4;
	public static final double WEEKLYFEATURE_CARD_RATIO = 0.5;

	private Constants() {
	}
}
