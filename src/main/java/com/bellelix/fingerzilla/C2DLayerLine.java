package com.bellelix.fingerzilla;

import android.util.Log;

import org.cocos2d.actions.interval.CCBezierTo;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

// this is a line from one 2d coordinate to any other, rendered using bezier curves with a series of dots.
// the curve distortion varies, and the dots get dragged along the line in a continuous loop.
public class C2DLayerLine extends C2DLayerCull { // the contained dots need to pulse together and distort together
	/**
	 * Per-update angle step for the control points, in degrees. A point at the middle of its swing
	 * moves 0.5 plus a floor of 0.0625.
	 */
	static final float ADJUST_AMOUNT = .5f;
	static final float ADJUST_MAX = 20.0f;
	/**
	 * Travel is measured in dot spacings per second of delta. 1/3.75 means each dot advances one
	 * spacing every 3.75 seconds.
	 */
	static final float LINE_TRAVEL_SPEED = 1.0f / 3.75f;
	static final int MAX_LINE_TICKS = 100;
	static final int ZPLANE_TICKS = 10;
	static final ccColor3B LINE_COLOR_DEFAULT = ccColor3B.ccc3(99, 160, 222);

	int m_nTickCount;
	C2DSprite m_sprTicks[]; // ticks are the little dots
	String m_strDot; // filename of tick sprite
	boolean m_fUseCurve;
	float m_flDistortionAngleMin; // min angle of distortion
	float m_flDistortionAngleDelta; // delta from min angle of distortion
	ccColor3B m_colorLine; // color of tick sprites
	char m_opacity; // opacity of tick sprites
	CGPoint m_pointStart; // start point
	CGPoint m_pointEnd; // end point
	float m_flAngle1; // angle of the first control point
	float m_flAngle2; // angle of the second control point
	float m_flAngle1Original;
	float m_flAngle2Original;
	float m_flAdjust1Max;
	float m_flAdjust2Max;
	CGPoint m_pointControl1;
	CGPoint m_pointControl2;
	public float m_flTravelSpeed; // how fast the ticks travel from one end to the other
	float m_flAdjustAnglePercent;
	float m_flAdjustMovementPercent; // offset of the ticks along the curve, wraps from 0 to 1
	boolean m_fReverse1Animate;
	boolean m_fReverse2Animate;
	boolean m_fHasCreatedOnce;
	CCNode m_nodeStart;
	CCNode m_nodeEnd;
	boolean m_fForceRefresh;
	boolean m_fUsesNodePoints;

	/**
	 * Only curved lines get scheduled. A straight line between fixed points is drawn once and
	 * never redrawn.
	 */
	static C2DLayerLine createWithLineFromPoint(CGPoint start, CGPoint end, boolean fUseCurve) { // draw a line from a point to a point
		C2DLayerLine layer = new C2DLayerLine();
        layer.drawDottedLineFromPoint(start, end, fUseCurve);
        if(fUseCurve) {
        	layer.schedule("update", 0.1f);
        }
        return layer;
	}
	/**
	 * Returns null if either node is missing. The curve flag is set before setLineStart because
	 * that call draws right away using m_fUseCurve.
	 */
	static Object createWithLineFromNode(CCNode nodeStart, CCNode nodeEnd, boolean fUseCurve) { // draw a line from a node to a node
		C2DLayerLine layer = null;
		if(nodeStart != null && nodeEnd != null) {
	        layer = new C2DLayerLine();
	        layer.setLineCurve(fUseCurve);
	        layer.setLineStart(nodeStart, nodeEnd);
	        layer.scheduleUpdate();
		} else {
			Log.e("FZ", "Error: LineFromNode needs valid start and end nodes.");
		}
	    return layer;
	}
	C2DLayerLine() {
		super();
		m_nTickCount = 0;
		m_sprTicks = new C2DSprite[MAX_LINE_TICKS];
		m_strDot = "dot.png";
		m_fUseCurve = false;
		m_flDistortionAngleMin = 15.0f;
		m_flDistortionAngleDelta = 30.0f;
		m_colorLine = LINE_COLOR_DEFAULT;
		m_opacity = 0xff;
		m_flAngle1 = 0.0f;
		m_flAngle1Original = 0.0f;
		m_flAngle2 = 0.0f;
		m_flAngle2Original = 0.0f;
		m_flTravelSpeed = LINE_TRAVEL_SPEED;
		// Each instance picks its own random wiggle range for the two control points.
		setWiggleMax(ADJUST_MAX);
		m_flAdjustAnglePercent = 1.0f;
		m_flAdjustMovementPercent = 0;
		m_fReverse1Animate = false;
		m_fReverse2Animate = false;
		m_fHasCreatedOnce = false;
		m_nodeStart = null;
		m_nodeEnd = null;
		m_fForceRefresh = false;
		m_fUsesNodePoints = false;
	}
	public void update(float flDelta) {
		updateLine(flDelta);
	}
	/**
	 * Redraws only when there are no ticks, a refresh is forced, or either node has moved more
	 * than 0.1 from the last drawn endpoints.
	 */
	void updateLineStraight() {
		boolean fRefresh;
		fRefresh = m_nTickCount <= 0;
		fRefresh = fRefresh || m_fForceRefresh;
		fRefresh = fRefresh || (CGPoint.ccpFuzzyEqual(m_nodeStart.getPosition(), m_pointStart, 0.1f) == false);
		fRefresh = fRefresh || (CGPoint.ccpFuzzyEqual(m_nodeEnd.getPosition(), m_pointEnd, 0.1f) == false);
		if(fRefresh) { // straight line. don't need to keep refreshing for curve deformation
			// Every tick sprite is dropped so the redraw starts from an empty array.
			for(int i = 0; i < MAX_LINE_TICKS; i++) {
				removeChild(m_sprTicks[i], true);
				m_sprTicks[i] = null;
			}
			m_nTickCount = 0;
			m_fHasCreatedOnce = false;
			
			if(m_fUsesNodePoints) {
				if(m_nodeEnd == null || m_nodeStart == null) {
					return;
				}
				m_pointStart = m_nodeStart.getPosition();
				m_pointEnd = m_nodeEnd.getPosition();
			}
			drawDottedLineFromPoint(m_pointStart, m_pointEnd, m_fUseCurve); // render start and end points
		} else { // same start and end point from last frame. ticks must have not moved.
			return;
		}
	}
	/**
	 * Straight lines only redraw on change. Curved lines swing each control point angle within
	 * Original ± AdjustMax and redraw every call.
	 */
	void updateLine(float flDelta) { // draw the next part of the animation on the line
		if(!m_fUseCurve) {
			updateLineStraight();
			return;
		}
		// A curve between nodes follows them as they move.
		if(m_fUsesNodePoints) {
			m_pointStart = m_nodeStart.getPosition();
			m_pointEnd = m_nodeEnd.getPosition();
		}
		
		float flAmount;
		float flMin;
		float flPercent;

		// swing the first control point angle back and forth
		flMin = (m_flAngle1Original- m_flAdjust1Max) ;
		flAmount = m_flAngle1Original+ m_flAdjust1Max;
		// Distance to the nearer end of the swing band, as a fraction of the band half-width. It
		// is 1 at the centre and 0 at or past either end, so the motion eases toward the ends.
		flAmount = Math.min(flAmount - m_flAngle1, m_flAngle1 - flMin);
		flPercent = Math.max(0.0f, flAmount / m_flAdjust1Max);
		flPercent = Math.min(100.0f, flPercent);

		// The ADJUST_AMOUNT / 8 floor keeps the angle moving at the ends. That lets it cross the
		// bound and trigger the reversal below.
		flAmount = (flPercent * ADJUST_AMOUNT) + (ADJUST_AMOUNT / 8);

		if(m_flAngle1 < flMin || m_flAngle1 > m_flAngle1Original+ m_flAdjust1Max) {
			m_fReverse1Animate = !m_fReverse1Animate;
		}

		if(!m_fReverse1Animate) {
			m_flAngle1 += flAmount;
		} else {
			m_flAngle1 -= flAmount;
		}

		CGPoint posDelta;
		CGPoint vDelta;
		// The control point is the start-to-end vector rotated by the angle, taken a third of the
		// way from start. Start (0,0), end (90,0) and 30 degrees give about (25.7, 14.85).
		posDelta = CGPoint.ccpSub(m_pointEnd, m_pointStart);
		vDelta = CGPoint.ccpRotateByAngle(posDelta, (float)Math.toRadians(m_flAngle1));
		m_pointControl1 = CGPoint.ccpAdd(m_pointStart, CGPoint.ccpMult(vDelta, 0.33f));

		flMin = m_flAngle2Original - m_flAdjust2Max;
		flAmount = m_flAngle2Original+ m_flAdjust2Max;
		flAmount = Math.min(flAmount - m_flAngle2, m_flAngle2 - flMin);
		flPercent = Math.max(0.0f, flAmount / m_flAdjust2Max);
		flPercent = Math.min(100.0f, flPercent);

		flAmount = (flPercent * ADJUST_AMOUNT) + (ADJUST_AMOUNT / 8);

		if(m_flAngle2< flMin  || m_flAngle2 > m_flAngle2Original+ m_flAdjust2Max) {
			m_fReverse2Animate = !m_fReverse2Animate;
		}
		if(!m_fReverse2Animate) {
			m_flAngle2 += flAmount;
		} else {
			m_flAngle2 -= flAmount;
		}

		vDelta = CGPoint.ccpRotateByAngle(posDelta, (float)Math.toRadians(m_flAngle2));
		m_pointControl2 = CGPoint.ccpAdd(m_pointStart, CGPoint.ccpMult(vDelta, 0.67f));

		// Stays in [0,1) and shifts every sample by that fraction of a step. Wrapping by one whole
		// step gives the same set of positions, so the loop looks seamless.
		m_flAdjustMovementPercent += m_flTravelSpeed * flDelta;
		if(m_flAdjustMovementPercent >= 1.0f) {
			m_flAdjustMovementPercent -= 1.0f;
		}

		drawDottedLineFromPoint(m_pointStart, m_pointEnd, m_fUseCurve); //todo optimize if no control points have changed

	}
	/**
	 * The dot frame must be in the sprite frame cache. Curve dots are 2.5 dot widths apart: an
	 * 8-wide dot on a 300-long line gives 300 / 20 = 15 samples, capped at 100.
	 */
	void drawDottedLineFromPoint(CGPoint start, CGPoint end, boolean fUseCurve) { // draw the beginning of rendering the line
		int i;
		CCSpriteFrame frame;
		float flDotWidth;
		float flSpacing;
		CGPoint posDelta;
		CGPoint vRight;
		int nPointsToUse;

		frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(m_strDot);
		flDotWidth = frame.getOriginalSize().width;
		flSpacing = flDotWidth * 2.5f;
		posDelta = CGPoint.ccpSub(end, start);
		vRight = CGPoint.make(1.0f, 0.0f);
		
		m_pointStart = start;
		m_pointEnd = end;
		m_fUseCurve = fUseCurve;
		nPointsToUse = (int)(CGPoint.ccpLength(posDelta) / flSpacing);

		// setup limits
		nPointsToUse = Math.min(MAX_LINE_TICKS, nPointsToUse);
		// Reused sprites keep their old frame, so a forced refresh removes them all and a new
		// m_strDot takes effect.
		if(m_fForceRefresh) {
			for(i = 0; i < MAX_LINE_TICKS; i++) {
				removeChild(m_sprTicks[i], true);
				m_sprTicks[i] = null;
			}
			m_nTickCount = 0;
			m_fHasCreatedOnce = false;
		}
		if(fUseCurve) { // curvy deformity
			int nPointCount;
			CGPoint pointSteps[];
			
			pointSteps = new CGPoint[MAX_LINE_TICKS];
			nPointCount = 0;

			// This runs on the first draw and after setWiggleMax or setDistortionAngleMin. The
			// angle magnitude falls in [min, min+delta) with a random sign. The second point
			// shares that magnitude: the same sign bends both points to one side, the opposite
			// sign gives an S shape.
			if(!m_fHasCreatedOnce) { // need something to start from
				// first control point
				m_flAngle1 = (float)(m_flDistortionAngleMin + (Math.random() * m_flDistortionAngleDelta)); // random angle
				if(Math.random() < 0.5) {
					m_flAngle1 *= -1;
				}
				m_flAngle1Original = m_flAngle1;
				CGPoint vDelta = CGPoint.ccpRotateByAngle(posDelta, (float)Math.toRadians(m_flAngle1));
				m_pointControl1 = CGPoint.ccpAdd(start, CGPoint.ccpMult(vDelta, 0.33f));

				// second control point
				m_flAngle2 = m_flAngle1;
				if(Math.random() < 0.5) {
					m_flAngle2 *= -1;
				}
				m_flAngle2Original = m_flAngle2;
				vDelta = CGPoint.ccpRotateByAngle(posDelta, (float)Math.toRadians(m_flAngle2));
				m_pointControl2 = CGPoint.ccpAdd(start, CGPoint.ccpMult(vDelta, 0.67f));
			}

			CCBezierConfig tBezier = new CCBezierConfig();
			tBezier.controlPoint_1 = m_pointControl1;
			tBezier.controlPoint_2 = m_pointControl2;
			tBezier.endPosition = end;
			float flDuration = 1.0f;
			// The action is only used to evaluate the curve. update(t) places the throwaway sprite
			// on the curve at time t.
			CCBezierTo bezier = CCBezierTo.action(flDuration, tBezier); // this is going to move a sprite along a bezier curve, virtually!

			C2DSprite sprSource = new C2DSprite(frame);
			sprSource.setPosition(start);
			bezier.start(sprSource);
			
			// With fewer than one spacing of length, nPointsToUse is 0 and no samples are taken.
			// Otherwise every sample time stays below 1.
			float flTimeDeltaPerStep = flDuration / nPointsToUse; // create the points the bezier curve hits on the way
			for(i = 0; i < nPointsToUse; i++) {
				float flTime = flTimeDeltaPerStep * (i + m_flAdjustMovementPercent);
				bezier.update(flTime);
				CGPoint posNew = sprSource.getPosition();
				pointSteps[nPointCount] = posNew;
				nPointCount++;
			}

			// Only samples before the last one get a dot. Unused slots are hidden with opacity 0
			// rather than removed, so they can be reused.
			for(i = 0; i < MAX_LINE_TICKS; i++) { // now render each tick on screen
				if(i < nPointCount - 1) {
					float flAngle;
					C2DSprite sprNew;
					int nIndexPrev;
					int nIndexNext;
					CGPoint pTest;

					// The heading comes from the neighbouring samples. The first dot uses itself
					// as the previous point.
					nIndexPrev = Math.max(0, i - 1); // need the next and previous points to get the angle of the sprite
					nIndexNext = Math.min(MAX_LINE_TICKS - 1, i + 1);
					CGPoint vAngle = CGPoint.ccpSub(pointSteps[nIndexNext], pointSteps[nIndexPrev]);
					flAngle = (float)Math.toDegrees(CGPoint.ccpAngle(vAngle, vRight));

					sprNew = m_sprTicks[i];
					if(sprNew == null) {
						sprNew = new C2DSprite(frame);
						m_sprTicks[i] = sprNew;
						addChild(sprNew, ZPLANE_TICKS);
					}
					pTest = this.convertToWorldSpace(pointSteps[i].x, pointSteps[i].y);
					// A dot that fails isOnScreen keeps its last position, rotation and color.
					if(sprNew.isOnScreen(pTest)) { // setup dot
						sprNew.setPosition(pointSteps[i]);
						if(nIndexNext < nPointCount) {
							sprNew.setRotation(flAngle);
						} else { // need to find the rotation to the end point
							vAngle = CGPoint.ccpSub(m_pointEnd, pointSteps[nIndexPrev]);
							flAngle = (float)Math.toDegrees(CGPoint.ccpAngle(vAngle, vRight));
							sprNew.setRotation(flAngle);
						}
						sprNew.setColor(m_colorLine);
						sprNew.setOpacity(m_opacity);
					}
				} else { // not doing anything with this
					if(m_sprTicks[i] != null) {
						m_sprTicks[i].setOpacity(0);
					}
				}
			}
			// Counts samples, which is one more than the dots positioned.
			m_nTickCount = nPointCount;

			sprSource.cleanup();
		} else { // straight line
			CGPoint vPosition;
			CGPoint vOffset;
			float flAngle;
			int nPointCount;
			float flDistance;

			flDistance = CGPoint.ccpLength(posDelta);

			flAngle = (float)Math.toDegrees(CGPoint.ccpAngle(posDelta, vRight));

			posDelta = CGPoint.ccpNormalize(posDelta);
			vOffset = CGPoint.ccpMult(posDelta, flDotWidth * 1.5f);

			vPosition = start;
			nPointCount = 0;
			// Runs until the remaining length is used up. Dots are laid 1.5 dot widths apart along
			// the line.
			while(flDistance > 0 && nPointCount < MAX_LINE_TICKS) {
				C2DSprite sprNew;
				
				// setup points
				sprNew = m_sprTicks[nPointCount];
				if(sprNew == null) {
					sprNew = new C2DSprite(frame);
					m_sprTicks[nPointCount] = sprNew;
					addChild(sprNew, ZPLANE_TICKS);
				}

				sprNew.setPosition(vPosition);
				sprNew.setRotation(flAngle);
				sprNew.setColor(m_colorLine);
				sprNew.setOpacity(m_opacity);
				
				flDistance -= flDotWidth * 1.5f;
				vPosition = CGPoint.ccpAdd(vPosition, vOffset);
				nPointCount++;
			}
			for(i = nPointCount; i < MAX_LINE_TICKS; i++) {
				if(m_sprTicks[i] != null) {
					m_sprTicks[i].setOpacity(0);
				}
			}
			m_nTickCount = nPointCount;
		}
		
		m_fHasCreatedOnce = true;
		m_fForceRefresh = false;
	}

	// external
	
	void setLineCurve(boolean fCurve) {
		m_fUseCurve = fCurve;
	}
	void setLineColor(ccColor3B color) {
		for(int i = 0; i < MAX_LINE_TICKS; i++) {
			if(m_sprTicks[i] != null) {
				m_sprTicks[i].setColor(color);
			}
		}
		m_colorLine = color;
	}
	void setLineOpacity(char opacity) {
		for(int i = 0; i < MAX_LINE_TICKS; i++) {
			if(m_sprTicks[i] != null) {
				m_sprTicks[i].setOpacity(opacity);
			}
		}
		m_opacity = opacity;
	}
	/**
	 * Both nodes must be non-null. From then on, endpoints follow the nodes, and the first draw
	 * happens here because the tick count is 0.
	 */
	void setLineStart(CCNode nodeStart, CCNode nodeEnd) {
		m_nodeStart = nodeStart;
		m_pointStart = m_nodeStart.getPosition();
		m_nodeEnd = nodeEnd;
		m_pointEnd = m_nodeEnd.getPosition();
		m_fUsesNodePoints = true;

		updateLineStraight();
	}
	/**
	 * Null is ignored. update(1.0f) redraws immediately, and on a curve it also advances the dots
	 * by one second of travel.
	 */
	void setLineTicks(String strTicks) {
		if(strTicks != null) {
			m_strDot = strTicks;
			m_fForceRefresh = true;
			update(1.0f);
		}
	}
	void setWiggleMax(float flWiggle) {
		// Each maximum falls in [w/2, w): 10 to 20 degrees for the default 20. The created flag is
		// cleared so the next curved draw also picks new base angles.
		m_flAdjust1Max = (float)((flWiggle / 2.0f) + (Math.random() * (flWiggle / 2.0))); // one random wiggle amount each for the two control points
		m_flAdjust2Max = (float)((flWiggle / 2.0f) + (Math.random() * (flWiggle / 2.0)));
		m_fHasCreatedOnce = false;
	}
	void setDistortionAngleMin(float flAngleMin, float flAngleDelta) {
		m_flDistortionAngleMin = flAngleMin;
		m_flDistortionAngleDelta = flAngleDelta;
		m_fHasCreatedOnce = false;
	}
	
	// cocos2d
	
	public void cleanup() {
		// Stops the per-frame update before the base class tears the layer down.
		unscheduleUpdate();

		super.cleanup();
	}
}
