// Stand-in for the 2D engine's CCTouchDispatcher: broadcasts every touch to every registered delegate.
package org.cocos2d.events;

import java.util.ArrayList;

import android.view.MotionEvent;

import org.cocos2d.protocols.CCTouchDelegateProtocol;

public class CCTouchDispatcher {
	private static final CCTouchDispatcher shared = new CCTouchDispatcher();

	public static final int ccTouchBegan = 0, ccTouchMoved = 1, ccTouchEnded = 2, ccTouchCancelled = 3;

	private final ArrayList<CCTouchDelegateProtocol> delegates = new ArrayList<CCTouchDelegateProtocol>();
	private final ArrayList<Integer> priorities = new ArrayList<Integer>();

	public static CCTouchDispatcher sharedDispatcher() {
		return shared;
	}

	// Kept in priority order (lower first), then in order of registration.
	public synchronized void addDelegate(CCTouchDelegateProtocol d, int priority) {
		if (d == null || delegates.contains(d))
			return;
		int i = 0;
		while (i < priorities.size() && priorities.get(i) <= priority)
			i++;
		delegates.add(i, d);
		priorities.add(i, priority);
	}

	public synchronized void removeDelegate(CCTouchDelegateProtocol d) {
		int i = delegates.indexOf(d);
		if (i >= 0) {
			delegates.remove(i);
			priorities.remove(i);
		}
	}

	// Every delegate still registered when its turn comes gets the event; return values are ignored.
	public void dispatch(int type, MotionEvent event) {
		ArrayList<CCTouchDelegateProtocol> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<CCTouchDelegateProtocol>(delegates);
		}
		for (CCTouchDelegateProtocol d : snapshot) {
			synchronized (this) {
				if (!delegates.contains(d))
					continue;
			}
			switch (type) {
			case ccTouchBegan:
				d.ccTouchesBegan(event);
				break;
			case ccTouchMoved:
				d.ccTouchesMoved(event);
				break;
			case ccTouchEnded:
				d.ccTouchesEnded(event);
				break;
			default:
				d.ccTouchesCancelled(event);
				break;
			}
		}
	}
}
