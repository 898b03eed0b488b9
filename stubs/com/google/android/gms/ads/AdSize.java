/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here: a banner's size, as the
 * width and height in dp (-1: the full width).
 */
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * Fixed at 50 dp high here, unlike Google Mobile Ads, whose smart banner height is automatic.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
