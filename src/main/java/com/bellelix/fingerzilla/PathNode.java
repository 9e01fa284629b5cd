/*
 * A per-coordinate search record holding two distances, a weight, a parent coordinate and a state
 * that starts unset.
 */
package com.bellelix.fingerzilla;

public class PathNode {
	int			nDistFromSourceG;
	int			nDistToTargetH;
	int			nWeightF;
	MapCoord	coordParent;
	EPathState	ePath = EPathState.EPS_UNSET;
	
	PathNode () {}
	
	enum EPathState {
		EPS_UNSET,
		EPS_FAILED,
		EPS_OPEN,
		EPS_CLOSED,
	}
}
