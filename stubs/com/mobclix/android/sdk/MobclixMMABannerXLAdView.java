// Stand-in for the ad SDK's 320x50 banner view: shows nothing (see MobclixAdView).
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity);
	}
}
