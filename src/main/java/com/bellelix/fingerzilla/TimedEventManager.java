/*
 * Queues bubble messages in a static list and shows them one at a time on the running
 * PlacementScene, about 4.5 to 5 seconds apart. init must run before anything is queued, since it
 * creates the list and registers the half-second scheduler tick that drives update.
 */
package com.bellelix.fingerzilla;

import java.util.ArrayList;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class TimedEventManager extends CCNode {
	static class NSBubbleContainer { // Java doesn't have a struct, so whatever.
		String strMessage;
		String strColor;
	};
	
	static final String BUBBLE_COLOR_DEFAULT = "bubbleDefault";
	
	static float m_timeToNextBubble;
	static ArrayList<NSBubbleContainer> m_arrBubbleMessages;
	
	/**
	 * Registered with the scheduler in init by the method name "update", which forwards each tick
	 * to the static update.
	 */
	static Object scheduleCallback = new Object() {
		public void update(float dt) {
			TimedEventManager.update(dt);
		}
	};
	
	static void init()
	{
		CCScheduler.sharedScheduler().schedule("update", scheduleCallback, 0.5f, false);
	
		m_arrBubbleMessages = new ArrayList<NSBubbleContainer>();
		m_timeToNextBubble = 0; // display immediately!
	} // end init()
	
	static void addBubbleMessage(String strMessage, boolean fAtFront)
	{
		addBubbleMessage(strMessage, BUBBLE_COLOR_DEFAULT, fAtFront);
	} // end addBubbleMessage()

	static void addBubbleMessage(String strMessage, String strColor, boolean fAtFront)
	{
		NSBubbleContainer bubble;
		
		bubble = new NSBubbleContainer();
		bubble.strMessage = strMessage;
		bubble.strColor = strColor;
		if (fAtFront)
		{
			// Front insertion makes this the next message shown.
			m_arrBubbleMessages.add(0, bubble);
		}
		else
		{
			m_arrBubbleMessages.add(bubble);
		}
	} // end addBubbleMessage()

	static void addBubbleReward(int nAmount, String strMessage, boolean fAtFront)
	{
		addBubbleReward(nAmount, strMessage, BUBBLE_COLOR_DEFAULT, fAtFront);
	}
	
	static void addBubbleReward(int nAmount, String strMessage, String strColor, boolean fAtFront)
	{
		// The score is credited at once, even though the message may wait in the queue.
		MainActivity.incrementScoreForLifetime(nAmount);
		addBubbleMessage(strMessage, strColor, fAtFront);
	} // end addBubbleReward()
	
	static void localUpdateBubbleMessages(float dt)
	{
        CCScene sceneCurrent;
        
		// The countdown keeps falling while the queue is empty or another scene runs, so a queued
		// message shows on the first tick where both conditions allow.
		m_timeToNextBubble -= dt;
		if (m_timeToNextBubble <= 0 && m_arrBubbleMessages.size() > 0)
		{
			sceneCurrent = CCDirector.sharedDirector().getRunningScene();
			if (sceneCurrent instanceof PlacementScene)
			{
				PlacementScene sceneShow = (PlacementScene) sceneCurrent;
				NSBubbleContainer bubble;
				
				bubble = m_arrBubbleMessages.get(0);
				sceneShow.doBubbleMessage(bubble.strMessage, bubble.strColor);
				m_arrBubbleMessages.remove(0);
				// Each shown bubble resets the wait to a random 4.5 to 5 seconds, roughly nine or
				// ten half-second ticks.
				m_timeToNextBubble = (float)(4.5f + Math.random() * 0.5f);
			}
		}
	} // end localUpdateBubbleMessages()
	
	static void update(float dt)
	{
		if (dt > 3)
		{
			return; // skip unusually long frames
		}
		
		localUpdateBubbleMessages(dt);
	} // end update()
} // end class TimedEventManager
