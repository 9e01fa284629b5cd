// Stand-in for the ad SDK's banner view: a View that shows nothing; getAd and destroy do nothing.
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.View;

public class MobclixAdView extends View {
	public MobclixAdView(Context context) {
		super(context);
	}

	public void getAd() {
	}

	public void destroy() {
	}
}
