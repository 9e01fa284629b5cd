/*
 * A water-tile vehicle that keeps a static count of live Sailing objects, clamped at zero. Only
 * objects of exactly this class count. initFromDefinition adds one when the object has nodes. For
 * such objects, cleanup removes one and passes the object to GameLogic.addSpawnForVictim.
 */
package com.bellelix.fingerzilla;

public class Sailing extends Vehicle implements DefsManager.CreateableFromDefinition {
	static int sgnActiveCount = 0;
	
	static int getActiveSailing () {
		return sgnActiveCount;
	}
	
	static void adjustActiveSailing (int nDelta) {
		sgnActiveCount = Math.max (0, sgnActiveCount + nDelta);
	}

	Sailing () {
		m_eTileType = Tile.TILE_FLAGS.TF_WATER;
	}
	
	public void initFromDefinition (Dictionary dictDef) {
		super.initFromDefinition (dictDef);
		if (m_nNodeCount > 0 && this.getClass () == Sailing.class)
			adjustActiveSailing (1);
	}
	
	public void cleanup () {
		if (this.getClass () == Sailing.class) {
			// Only a Sailing that was counted in initFromDefinition is taken off again.
			if (m_nNodeCount > 0)
				adjustActiveSailing (-1);
			GameLogic.addSpawnForVictim (this);
		}
		super.cleanup ();
	}
}
