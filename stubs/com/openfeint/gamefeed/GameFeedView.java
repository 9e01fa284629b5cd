// Stand-in for the leaderboard SDK's game-feed bar: a View that shows nothing. It is added to
// the given layout; show and hide switch its visibility.
package com.openfeint.gamefeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class GameFeedView extends View {
	public GameFeedView(Context context, Map<String, Object> settings) {
		super(context);
	}

	public void addToLayout(ViewGroup layout) {
		layout.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
