package com.beltenex.baby.utils;

/**
 * Implemented by screens and adapters that own media. getFlag returns the bit this owner sets in
 * photos.association_mask / videos.association_mask (1 baby book, 2 profile, 4 Watch Me Grow,
 * 8 growth, 16 favorites, 32 words, 128 notes).
 */
public interface AssociationMaskInterface {
	int getFlag();
}
