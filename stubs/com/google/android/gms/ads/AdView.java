/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here: a banner of its size's
 * height showing a plain placeholder. A load always fills, and reports onAdLoaded on the main
 * thread once the view is laid out, so getHeight() is then the banner's.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(250, 200, 40));
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * The id is ignored here; Google Mobile Ads' loadAd throws unless it was set first.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (isLaidOut()) {
			reportLoaded();
		} else {
			addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					removeOnLayoutChangeListener(this);
					reportLoaded();
				}
			});
		}
	}

	private void reportLoaded() {
		post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.getWidth() < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int)(adSize.getWidth() * density);
		setMeasuredDimension(width, (int)(adSize.getHeight() * density));
	}
}
