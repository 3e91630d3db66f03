// Stand-in for the ad SDK's banner view: it shows a plain solid placeholder where the ad would be
// and loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request is ignored and a solid colour is set, unlike the real AdView, which fetches an
	 * ad.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.rgb(255, 193, 7));
	}
}
