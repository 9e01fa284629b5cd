package com.bellelix.fingerzilla;

import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.utils.Assets;

import com.google.common.io.LittleEndianDataInputStream;

class MapLayer extends C2DLayerCull implements CCTouchDelegateProtocol
{
	static final int MAX_MAP_COLUMNS = 100;
	static final int MAX_MAP_ROWS = 100;
	static final int MAX_PATH_NODES = 100;
	private Tile[][] mGroundGrid;
	private Building[][] mBuildingGrid;
	CGPoint mScrollInertia = CGPoint.zero();
	int mColumns, mRows;
	boolean m_fDoScroll = false;
	boolean m_fSimpleOnly = false;
	CCSpriteFrameCache mFrameCache;
	ArrayList<Person> m_aPeople;
	ArrayList<Person> m_aFlying;
	/**
	 * The collision buckets are fixed at 100 x 100 whatever the map size; localGetBoxes clamps
	 * into this range.
	 */
	Vector<Building>[][] m_setCollide = new Vector[MAX_MAP_COLUMNS][MAX_MAP_ROWS];
	/**
	 * This field is static, so building another MapLayer replaces the grid used by every instance.
	 */
	static PathNode[][] stPathNodes;
	ArrayList<Building> m_arrAllPathNodes;
	Dictionary m_dictCanPath;
	Dictionary m_dictCachedPaths;
	
	class BoxBorders
	{
		int nLeft, nRight, nTop, nBottom;
		
		public String toString()
		{
			return "(" + nLeft + ", " + nTop + ") - (" + nRight + ", " + nBottom + ")";
		}
	}

	public MapLayer(String filename, boolean fSimpleOnly)
	{
		// Map file, little-endian: an int version, then for version 1 the column count and half
		// the row count. Next come columns * rows ground hashes, then the same number of building
		// hashes, each pass column by column. A 10 x 8 file gives mRows 16 and 160 ints per pass.
		// Other versions only log, leaving the grids null; an IOException is printed and whatever
		// loaded stays. GameLogic.m_fRuined and m_colorSpawn are read while loading, so they must
		// be set before the layer is built.
		mFrameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
		m_aPeople = new ArrayList<Person>(32);
		m_aFlying = new ArrayList<Person>(10);
		m_arrAllPathNodes = new ArrayList<Building>(16);
		m_dictCanPath = new Dictionary();
		m_dictCachedPaths = new Dictionary();
		setIsTouchEnabled(true);
		m_fSimpleOnly = fSimpleOnly;
		Tile.setLowDef(fSimpleOnly);

		try (InputStream assetStream = Assets.getAsset("missions/" + filename)) {
			LittleEndianDataInputStream mapFile = new LittleEndianDataInputStream(assetStream);
			int version = mapFile.readInt();
			
			if( version == 1 )
			{
				mColumns = mapFile.readInt();
				mRows = mapFile.readInt() * 2; // double the height because we are staggered!
				stPathNodes = new PathNode[mColumns][mRows];
				for( int i = 0; i < mColumns; ++i )
					for( int j = 0; j < mRows; ++j )
						stPathNodes[i][j] = new PathNode();

				mGroundGrid = new Tile[mColumns][mRows];
				// Columns outer and rows inner must match the order of the ints in the file.
				for (int column = 0; column < mColumns; column++)
					for (int row = 0; row < mRows; row++)
					{
						// load the ground tiles
						int groundHash = mapFile.readInt();
						Tile tileGround = addTileSprite(column, row, 0, groundHash);
						mGroundGrid[column][row] = tileGround;
					}
				
				mBuildingGrid = new Building[mColumns][mRows];
				for (int column = 0; column < mColumns; column++)
					for (int row = 0; row < mRows; row++)
					{
						// then add any buildings
						int buildingHash = mapFile.readInt();
						MapCoord coordBuilding = MapCoord.make(column, row);
						int nZOrder = Building.getZForCoord(coordBuilding);
						Building newBuilding = addBuildingSprite(column, row, nZOrder, buildingHash);
						mBuildingGrid[column][row] = newBuilding;
						
						if( newBuilding != null )
						{
							// behave differently for node buildings
							if( newBuilding.testFlag(Tile.TILE_FLAGS.TF_NODE) )
							{
								addPathNode(newBuilding);
								if( newBuilding.testFlag(Tile.TILE_FLAGS.TF_INVISIBLE))
								{
									newBuilding.setVisible(false);
								}
								else
								{
									if( newBuilding.getChildren() != null )
									{
										for( CCNode nodeChild : newBuilding.getChildren() )
										{
											if( nodeChild instanceof C2DText )
											{
												nodeChild.setVisible(false);
											}
										}
									}
								}
							}
							else
							{
								// Ruined maps pick a random stage from 1 to count - 1, never 0;
								// with 4 stages, 1 + random * 3 gives 1, 2 or 3. Buildings with a
								// single stage, or flagged TF_NO_RUIN, keep their current stage.
								// Non-ruined maps use the last stage.
								if( GameLogic.m_fRuined )
								{
									if( !newBuilding.testFlag(Tile.TILE_FLAGS.TF_NO_RUIN) )
									{
										int nStages = newBuilding.getStageCount();
										if( nStages > 1 )
										{
											// Don't use the first one, as it's probably the full-built version.
											int nStage = (int) (1 + Math.random() * (newBuilding.getStageCount() - 1));
											newBuilding.setStage(nStage);
										}
									}
								}
								else
								{
									int nChoice = newBuilding.getStageCount() - 1;
									newBuilding.setStage(nChoice);
								}
							}
						}
					}
				// The scheduled selector is looked up by this name, so moveToDestination must stay
				// a public method taking one float.
				schedule("moveToDestination");
			}
			else
			{
				Log.e("FZ", "Map file version unrecognized: " + version );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	MapCoord getMapSize() { return MapCoord.make(mColumns, mRows); }
	
	Tile getGroundByCoord(MapCoord coordTile)
	{
		// The coordinate must be on the map; otherwise this throws ArrayIndexOutOfBoundsException.
		return mGroundGrid[coordTile.column][coordTile.row];
	}
	
	Tile getGround(CGPoint position)
	{
		Tile tileFound = null;
		MapCoord coord = getMapTileColumnAndRow(position);
		
		if( !coord.isUndefined() )
			tileFound = getGroundByCoord(coord);
		
		return tileFound;
	}

	/*
	 * This gets the tile object using the map grid
	 */
	Building getBuildingByCoord(MapCoord coordBuilding)
	{
		// Returns null at or past the map size; callers must keep indices non-negative.
		Building buildingFound = null;
		if( coordBuilding.column < mColumns && coordBuilding.row < mRows )
			buildingFound = mBuildingGrid[coordBuilding.column][coordBuilding.row];

		return buildingFound;
	}

	// Stupid single-usage function. Consider adding building to inner of that function.
	Tile addTileSprite(int column, int row, int z, int tileHash)
	{
		// Returns null when the hash has no definition, and that null is stored in the ground
		// grid. Simple mode builds an image-only tile and skips the spawn colour. Anchor (0.5, 0)
		// is bottom centre.
		Tile newTile;
		Dictionary dict = DefsManager.getDefByHash(tileHash);
		if( dict == null )
			newTile = null;
		else
		{
			if( !m_fSimpleOnly )
			{
				newTile = (Tile) DefsManager.createFromDefinition(dict);
				newTile.setColor(GameLogic.m_colorSpawn);
			}
			else
			{
				newTile = new Tile();
				newTile.initImageOnlyFromDefinition(dict);
			}
	
			if (newTile != null)
			{
				newTile.setMapCoord(MapCoord.make(column, row));
				newTile.setAnchorPoint(0.5f, 0.0f);
				addChild(newTile, z);
			}
		}
		return newTile;
	}
	
	// Stupid single-usage function. Consider adding building to inner of that function.
	Building addBuildingSprite(int column, int row, int z, int tileHash)
	{
		// Picks a random alternative, then follows fallbacks until an unlocked definition is
		// found. A locked definition with no fallback gives null; one that falls back to itself is
		// used even when locked. Each required building created adds one to
		// GameLogic.m_nTotalBuildings.
		Building newTile;
		Dictionary dict = DefsManager.getDefByHash(tileHash);
		if( dict == null )
			return null;
		
		dict = DefsManager.getRandomAltDef(dict);
		if( dict == null )
			Log.d("FZ", "Warning! Illegal alt for building!" );
		while( true )
		{
			// first, see if its unlocked.
			String strDefName = DefsManager.getNameByDef(dict);
			if( MainActivity.isDefUnlocked(strDefName) )
				break;

			Dictionary dictFallback = DefsManager.getFallbackDef(dict);
			if( dictFallback == null )
				return null;
	
			if( dict == dictFallback )
				break; // must have no fallback, or we're recursive, so fallback is self.
			
			// use the fallback instead.
			dict = dictFallback;
		}

		// a null dictionary is only legal if said spawn was optional, and then we shouldn't fall down here.
		if( dict == null )
			return null;

		newTile = (Building) DefsManager.createFromDefinition(dict);

		if (newTile != null)
		{
			newTile.setMapCoord(MapCoord.make(column, row));
			newTile.setAnchorPoint(0.5f, 0.0f);
			newTile.setColor(GameLogic.m_colorSpawn);
			addChild(newTile, z);
			if( newTile.m_fRequired )
				GameLogic.m_nTotalBuildings++;
		}
		return newTile;
	}
	
	void addPerson(Person personNew, MapCoord coord)
	{
		// Flying people get their z times 100 (z 7 becomes 700) and their own list, so touches can
		// search ground and flying people separately.
		int z = personNew.getZOrderForCoord(coord);
		if( personNew instanceof Flying )
		{
			z *= 100;
			m_aFlying.add(personNew);
		}
		else
		{
			m_aPeople.add(personNew);
		}
		addChild(personNew, z);
		personNew.setMapCoord(coord);
	}

	Person getPersonTouched(CGPoint posTouch, boolean fForFlying)
	{
		Person personTest;
		Person personFound = null;
		// People with m_nHitsToKill below 1 are skipped. The first match in list order wins, not
		// the one drawn on top.
		CGPoint point = CGPoint.ccpSub(posTouch, getPosition());
		ArrayList<Person> arrVictims = m_aPeople;
		if( fForFlying )
			arrVictims = m_aFlying;

		// for now, just loop through people
		for (Iterator<Person> iterator = arrVictims.iterator(); iterator.hasNext();)
		{
			personTest = iterator.next();
			if( personTest.m_nHitsToKill < 1 )
				continue;
			CGRect rectBounding = personTest.getRectSquish();
			rectBounding.origin = CGPoint.ccpAdd(personTest.getPosition(), rectBounding.origin);
			if (CGRect.containsPoint(rectBounding, point))
			{
				personFound = personTest;
				break;
			}
		}
		return personFound;
	}
	
	// New version of this uses our 2D collision grid. More Fast!
	Building getBuildingTouchedV2(CGPoint posTouch)
	{
		// Among the buildings in the point's bucket whose bounding box contains the point, edges
		// included, the highest z order wins. On a tie, the one met first in the bucket stays. The
		// point is taken relative to the layer position.
		Building buildingFound = null;
		Building buildingCheck;
		CGPoint point = CGPoint.ccpSub(posTouch, position_);
		MapCoord coordCollision = getCollisionCoordForPoint(point);
		if (coordCollision.column < 0 || coordCollision.row < 0)
			return buildingFound;

		if (m_setCollide[coordCollision.column][coordCollision.row] == null)
			return buildingFound;

		Vector<Building> setCollide = m_setCollide[coordCollision.column][coordCollision.row];
		for (Iterator<Building> iterator = setCollide.iterator(); iterator.hasNext();)
		{
			buildingCheck = iterator.next();
			if( buildingFound != null && buildingCheck.getZOrder() <= buildingFound.getZOrder() )
				continue;
			
			CGRect rectCheck = buildingCheck.getBoundingBox();
			
			if (point.x >= rectCheck.origin.x  && point.x <= (rectCheck.origin.x + rectCheck.size.width))
				if ((point.y >= rectCheck.origin.y  && point.y <= (rectCheck.origin.y + rectCheck.size.height)))
				{
					buildingFound = buildingCheck;
				}
		}
		return buildingFound;
	}
	
	/**
	 * Converts a building's bounding box into collision-bucket ranges clamped to 0..99. Columns
	 * are narrowed by 100 units on each side, while rows, measured downward from the negated y,
	 * are widened by 100; nBottom holds the smaller row index. With base tiles 100 wide and 100
	 * high, a box at (150, -500) sized 300x200 covers columns 2..3 and rows 2..6. A box narrower
	 * than 200 can give nRight below nLeft, which covers no column.
	 */
	BoxBorders localGetBoxes(Building buildingNode)
	{
		BoxBorders boxBuilding = new BoxBorders();
		float flSquishIn = 100;
		CGRect rectBuilding = buildingNode.getBoundingBox();
		boxBuilding.nLeft = (int)Math.max(0, (rectBuilding.origin.x + flSquishIn) / Tile.getBaseWidth());
		boxBuilding.nLeft = Math.min(MAX_MAP_COLUMNS - 1, boxBuilding.nLeft);
		boxBuilding.nRight = (int)Math.max(0, (rectBuilding.origin.x + rectBuilding.size.width - flSquishIn) / Tile.getBaseWidth());
		boxBuilding.nRight = Math.min(MAX_MAP_COLUMNS - 1, boxBuilding.nRight);
		boxBuilding.nTop = (int)Math.max(0, (-rectBuilding.origin.y + flSquishIn) / Tile.getBaseHeight());
		boxBuilding.nTop = Math.min(MAX_MAP_ROWS - 1, boxBuilding.nTop);
		boxBuilding.nBottom = (int)Math.max(0, (-rectBuilding.origin.y - rectBuilding.size.height - flSquishIn) / Tile.getBaseHeight());
		boxBuilding.nBottom = Math.min(MAX_MAP_ROWS - 1, boxBuilding.nBottom);
		return boxBuilding;
	}

	// Maps a position to the column and row of the iso tile under it
    public MapCoord getMapTileColumnAndRow(CGPoint position)
    {
        // The point is flipped to positive-down, shifted by one tile height and half a tile width,
        // and cut into tile-sized rectangles. Each rectangle holds one whole diamond on an even
        // doubled row. Its corner triangles belong to diamonds on the odd rows above and below,
        // one column back on the left side. With 64x32 base tiles, position (20, -5) becomes (52,
        // 37): rectangle column 0, row 1, so doubled row 2. The offset (52, 5) lies in the
        // upper-right corner, so the result is column 0, row 1. Callers must check isUndefined on
        // the result.
        MapCoord pointResult = MapCoord.makeUndefined();
		CGPoint point = CGPoint.make(position.x, position.y);

        // Well, we'll get the top tile's dimensions, since most of what
        // we need to know is computing the relationship between halves of
        // each side. Later, when we call back the ground tile, it will
        // get the *real* dimensions of the tile.
		float flTileWidth = Building.getBaseWidth();
		float flTileHeight = Building.getBaseHeight();

		// Adjust for the offset of the grid vs display. The Y subtraction
		// also changes coordinates from positive-up to positive-down.
        point.y = -point.y;
        point.y += flTileHeight; // move up by this, so that bottom-left is 0, 0.
        point.x += flTileWidth/2;
        
		int nX = (int) (point.x / flTileWidth);
        int nY = (int) (point.y / flTileHeight);
        // note that the intermix is based on the LOWER of the two
        // possible rows and columns, so we don't need to account for that
        // further down.
        
        int nXActual = nX;
        int nYActual = nY * 2; // note, we're using a "WORLD" measurement, where
                                // every tile is actually double height, so that we get propre Y of things.

        if( nX < 0 || nX > mColumns || nY < 0 || nY > mRows )
            return pointResult; // return the undefined point instead
        
        int nXOffset = (int) (point.x - nX * flTileWidth);
        int nYOffset = (int) (point.y - nY * flTileHeight);
        
        //  Calculate percentages along each axis so that we can interpret coinciding
        // doesn't overlap.
        float flPercentX = nXOffset / flTileWidth;
        float flPercentY = nYOffset / flTileHeight;

        // Figure out the size of the 1/4 tiles.
		float flHalfWidth = flTileWidth / 2.0f;
		float flHalfHeight = flTileHeight / 2.0f;
        
        if( flPercentX < 0.5f )
        {
            // Less than half the width -- possible edge of the "left"-facing (in screen
            // coordinates) rhombus, or lower-left or upper-left rhombi.
			float flXQuadrant = nXOffset;
			float flYQuadrant = nYOffset;
			float flXQuadrantPercent = flXQuadrant / flHalfWidth;
			float flYQuadrantPercent = flYQuadrant / flHalfHeight;
            if( flPercentY < 0.5f )
            {
                // Less than half the height, so either the upper-left or lower-left
                // quadrants. Adding these two percentages yields values equal to... 1.0?
                if( (flXQuadrantPercent + flYQuadrantPercent) < 1.0 )
                {
                    // Lies one column back and one row up.
                    nXActual--;
                    nYActual--;
                }
            }
            else
            {
                // Gotta get the other set of numbers first. They're offset by half the height.
                flYQuadrantPercent  = (flYQuadrant - flHalfHeight) / flHalfHeight;
                if( flXQuadrantPercent < flYQuadrantPercent )
                {
                    // Lies one column back and one row down.
                    nXActual--;
                    nYActual++;
                }
            }
        }
        else
        {
            // Greater than half the width -- then we're somewhere that affects
            // the "left"-facing (in screen coordinates) rhombus on the right side,
            // our upper or lower-right quadrants.
            
            // Just like before, first, get percentages for hitting the left-facing
            // side of the rectangle
			float flXQuadrant = nXOffset - flHalfWidth;
            float flYQuadrant = nYOffset;
			float flXQuadrantPercent = flXQuadrant / flHalfWidth;
			float flYQuadrantPercent = flYQuadrant / flHalfHeight;
            if( flPercentY < 0.5f )
            {
                // Less than half the height, so we're in either the lower-right quadrant
                // or it overlaps.
                if( flXQuadrantPercent > flYQuadrantPercent )
                {
                    // This lies exactly one above us
                    nYActual--;
                }
            }
            else
            {
                // More than half the height, so upper-right or it overlaps.
                flYQuadrantPercent  = (flYQuadrant - flHalfHeight) / flHalfHeight;
                if( flXQuadrantPercent + flYQuadrantPercent > 1.0 )
                {
                    // This lies exactly one below us
                    nYActual++;
                }
            }
        }
        
        // Don't set the result, leaving it undefined, if we're outside our impossible
        // range of rows or columns.
        if( nXActual >= 0 && nXActual < mColumns && nYActual >= 0 && nYActual < mRows )
        {
            pointResult.column = nXActual;
            pointResult.row = nYActual;
        }
        
        return pointResult;
    }


	MapCoord getCollisionCoordForPoint(CGPoint ptLocation)
	{
		MapCoord coordCollide = new MapCoord();

		coordCollide.column = (int) (ptLocation.x / Tile.getBaseWidth());
		coordCollide.row = (int) (-ptLocation.y / Tile.getBaseHeight());

		return coordCollide;
	}
	
	int addBuildingToCollision(Building buildingNode)
	{
		if (buildingNode != null )
		{
			BoxBorders boxBuilding = localGetBoxes(buildingNode);
			int nCount = 0;
			for( int nColumn = boxBuilding.nLeft; nColumn <= boxBuilding.nRight; ++nColumn )
				for( int nRow = boxBuilding.nBottom; nRow <= boxBuilding.nTop; ++nRow )
				{
					++nCount;
					if( m_setCollide[nColumn][nRow] == null )
						m_setCollide[nColumn][nRow] = new Vector<Building>();
					m_setCollide[nColumn][nRow].add(buildingNode);
				}
			return nCount;
		}
		return -1;
	}
	
	int removeBuildingFromCollision(Building buildingNode)
	{
		if (buildingNode != null )
		{
			BoxBorders boxBuilding = localGetBoxes(buildingNode);
			int nCount = 0;
			for( int nColumn = boxBuilding.nLeft; nColumn <= boxBuilding.nRight; ++nColumn )
				for( int nRow = boxBuilding.nBottom; nRow <= boxBuilding.nTop; ++nRow )
				{
					++nCount;
					if( m_setCollide[nColumn][nRow] != null )
						m_setCollide[nColumn][nRow].remove(buildingNode);
				}
			return nCount;
		}
		return -1;
	}
	
	@Override
	public void registerWithTouchDispatcher()
	{
		System.out.println("CocosTestActivity: registerWithTouchDispatcher");
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
	}

	private int getTouchIndex( MotionEvent event )
	{
		// Any exception from the lookup or the call, not only a missing method, also gives -1.
		int nActionIndex = -1;
		try
		{
			// getActionIndex is looked up by reflection, as it may be missing on older devices;
			// in that case we report -1.
			Method method = event.getClass().getMethod("getActionIndex", null);
			nActionIndex = (Integer)method.invoke(event);
		}
		catch( Exception e )
		{
			Log.d("Touch", "Exception - " + e);
		}
		return nActionIndex;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event)
	{
		// Without an action index, a press with more than one pointer is ignored and a single
		// pointer is taken as index 0. Every accepted press goes to the game scene, but only
		// pointer 0 sets previousLocation, which is kept in view coordinates, not GL.
		int nTouchCount = event.getPointerCount();
		int nTouchIndex = getTouchIndex(event);
		if( nTouchIndex == -1 )
		{
			if( nTouchCount > 1 )
			{
				// ignore inferred index for a second touch.
				return true;
			}
			nTouchIndex = 0; // assume they're only using zero.
		}

		CGPoint touchPoint = CGPoint.make(event.getX(nTouchIndex), event.getY(nTouchIndex));
		CGPoint location = new CGPoint();
		CCDirector.sharedDirector().convertToGL(touchPoint.x, touchPoint.y, location);
		Log.d("Touch", "Pointer " + nTouchIndex + " began at " + location);

		// Still pass them info on press
		GameScene sceneGame = MainActivity.getGameScene();
		if( sceneGame != null )
			sceneGame.mapTouch(location);
		// don't scroll, as we're pressing, and these touch points may move. Wait for touches ended to scroll.
		m_fDoScroll = false;
		if( nTouchIndex == 0 )
		{
			// Whatever the first pointer gets pressed, that's pointer zero we're keeping. Shutouts for anything else.
			previousLocation = touchPoint;
			Log.d("Touch", "  Was controlling touch, so set our position." );
		}
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event)
	{
		// Release applies the inertia left over from the last accepted move.
		int nTouchCount = event.getPointerCount();
		// Only scroll when a single touch point is left. If the action index can't be
		// determined it is reported as -1, so we scroll then as well.
		if(nTouchCount == 1 && getTouchIndex(event) <= 0 )
		{
			m_fDoScroll = true;
		}
		return true;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event)
	{
		return false;
	}
	
	CGPoint previousLocation;
	
	@Override
	public boolean ccTouchesMoved(MotionEvent event)
	{
		// Only an unknown index (-1) or pointer 0 scrolls the map, and getX() with no argument
		// reads pointer 0. previousLocation stays in view coordinates and is converted again on
		// each call. Steps under 0.1 are ignored. Steps over 225 (15 * 15) are dropped without
		// updating previousLocation, so the next step is measured from the last accepted point.
		// Returns false when no press has set previousLocation.
		int nTouchIndex = getTouchIndex(event);

		if( nTouchIndex <= 0)
		{
			CGPoint diff = CGPoint.zero();
			CGPoint touchLocation = CGPoint.make(event.getX(), event.getY());
			CGPoint location = new CGPoint();
			CCDirector.sharedDirector().convertToGL(touchLocation.x, touchLocation.y, location);
			CGPoint prevLocation = new CGPoint();
	
			if (previousLocation == null)
			{
				Log.e("FZ", "Missing previousLocation in MapLayer.ccTouchesMoved");
				return false;
			}
			CCDirector.sharedDirector().convertToGL(previousLocation.x, previousLocation.y, prevLocation);
			diff.x = location.x - prevLocation.x;
			diff.y = location.y - prevLocation.y;
	
			float flDist = CGPoint.ccpLength(diff); 
			if (flDist >= 0.1f)
			{
				// Don't travel TOO far -- we're not going to jump out on them.
				if( flDist > (15 * 15) )
				{
					Log.d("Touch", "** Skipping movement, too large @ " + flDist);
				}
				else
				{
					Log.d("Touch", "Moved primary touch at location " + location );
					Log.d("Touch", "  Distance moved is " + flDist );
					CGPoint position = getPosition();
					setMapPosition(position.x + diff.x, position.y + diff.y);
					// Inertia is taken from view coordinates, where y grows downward, hence the y
					// flip that follows.
					mScrollInertia = CGPoint.ccpSub(touchLocation, previousLocation);
					// For now, keep the same inertia angles as we're moving to. But we've got to invert y
					mScrollInertia.y *= -1;
					// Dragging stops any inertia scroll still running; it resumes on release.
					m_fDoScroll = false;
					previousLocation = touchLocation;
				}
			}
		}
		return true;
	}
	
	public void moveToDestination(float deltaTime)
	{
		if( m_fDoScroll )
		{
			if (CGPoint.ccpLength(mScrollInertia) > 1 )
			{
				CGPoint ptNew = CGPoint.ccpAdd(getPosition(), mScrollInertia);
				setMapPosition(ptNew.x, ptNew.y);
				mScrollInertia = CGPoint.ccpMult(mScrollInertia, 0.75f);
			}
			else
				m_fDoScroll = false;
		}
	}
	
	void setMapPosition(float flX, float flY)
	{
		// With no parent nothing happens; a parent that is not a MapScene throws
		// ClassCastException.
		MapScene sceneMap = (MapScene) getParent();
		if( sceneMap != null )
			sceneMap.setMapPosition(flX, flY);
	}

	boolean addPathNode(Building buildingNode)
	{
		// A node needs a non-empty m_strSubTag. It then goes into the all-node list and into its
		// subtag's list, and adding the same building twice lists it twice.
		boolean fSucceeded = false;
		
		if( buildingNode != null && buildingNode instanceof Building )
		{
			if( buildingNode.m_strSubTag == null || buildingNode.m_strSubTag.length() < 1 )
			{
				Log.d("FZ", "MapLayer -- trying to add path node with invalid subtag!" );
			}
			else
			{
				// First, add to our general pool.
				m_arrAllPathNodes.add(buildingNode);
				// Then, add to our sorted pool
				ArrayList<Building> arrTag = m_dictCanPath.getBuildingArray(buildingNode.m_strSubTag);
				if( arrTag == null )
				{
					arrTag = new ArrayList<Building>(8);
					m_dictCanPath.put(buildingNode.m_strSubTag, arrTag);
				}
				arrTag.add(buildingNode);
				fSucceeded = true;
			}
		}
		else
		{
			Log.d("FZ", "MapLayer -- trying to add bad path node to lists." );
		}
		return fSucceeded;
	}

	int getNumPathNodesOfType(String strType)
	{
		// A null type counts every node; otherwise strType must have at least one registered node.
		ArrayList<Building> arrType;
        int nNum;
		if( strType == null )
		{
			nNum = m_arrAllPathNodes.size();
		}
		else
		{
			arrType = m_dictCanPath.getBuildingArray(strType);
			nNum = arrType.size();
		}
		return nNum;
	}
	
	Building getFirstPathNodeForFlag(Tile.TILE_FLAGS eFlag)
	{
		// Returns the first node in registration order whose ground tile has eFlag, reading ground
		// from the game scene's movable layer.
		Building build;
		GameScene sceneGame = MainActivity.getGameScene();
		MapLayer layGround = sceneGame.mMovableLayer;
		for( Iterator<Building> iterator = m_arrAllPathNodes.iterator(); iterator.hasNext() ; )
		{
			build = iterator.next();
			Tile groundNode = layGround.getGroundByCoord(build.getMapCoord());
			if( groundNode.testFlag(eFlag) )
				return build;
		}
		return null;
	}
	
	Building getRandomPathNodeForFlag(Tile.TILE_FLAGS eFlag, ENodeType eNodeType)
	{
		// Makes up to 15 random picks of the requested node type; the fallback that follows
		// ignores eNodeType.
		Building buildNode;
		GameScene sceneGame = MainActivity.getGameScene();
		MapLayer layGround = sceneGame.mMovableLayer;
		for( int nTries = 0; nTries < 15 ; ++nTries )
		{
			buildNode = getRandomPathNodeOfType(null, eNodeType);
			if( buildNode != null )
			{
				Tile groundNode = layGround.getGroundByCoord(buildNode.getMapCoord());
				if( groundNode.testFlag(eFlag) )
					return buildNode;
			}
		}
		// No luck with random picks, so fall back to the first matching node.
		buildNode = getFirstPathNodeForFlag(eFlag);
		return buildNode;
	}
	
	Building getRandomPathNodeOfType(String strType, ENodeType eNodeType)
	{
		// For END, up to 15 random picks look for a TF_NODE_END node; any other non-ANY value,
		// START included, looks for nodes without that flag. After 15 misses it returns null even
		// when a match exists. With one end node in ten, that happens with chance 0.9^15, about
		// 0.21.
		Building buildChoice;
		if( strType == null )
		{
			if( m_arrAllPathNodes.size() < 1 )
			{
				Log.d("FZ", "Asked for any path node, but none exist!" );
				buildChoice = null;
			}
			else
			{
				// if we have a specific node type, make sure we get that before returning.
				// otherwise, just fall down and return whatever
				if( eNodeType != ENodeType.ENT_ANY )
				{
					if( eNodeType == ENodeType.ENT_END )
					{
						// find an end node.
						for( int nTries = 0; nTries < 15 ; ++nTries )
						{
							int nChoice = (int)(Math.random() * m_arrAllPathNodes.size());
							buildChoice = m_arrAllPathNodes.get(nChoice);
							if( buildChoice.testFlag(Tile.TILE_FLAGS.TF_NODE_END) )
								return buildChoice;
						}
						return null;
					}
					// must be a start forced style
					for( int nTries = 0; nTries < 15 ; ++nTries )
					{
						int nChoice = (int)(Math.random() * m_arrAllPathNodes.size());
						buildChoice = m_arrAllPathNodes.get(nChoice);
						if( buildChoice.testFlag(Tile.TILE_FLAGS.TF_NODE_END) != true )
							return buildChoice;
					}
					return null;
				}
				// If we're not enforcing an end node, return ALL
				int nChoice = (int)(Math.random() * m_arrAllPathNodes.size());
				buildChoice = m_arrAllPathNodes.get(nChoice);
			}
		}
		else
		{
            ArrayList<Building> arrType = m_dictCanPath.getBuildingArray(strType);
			if( arrType.size() < 1 )
			{
				Log.d("FZ", "Asked for [" + strType + "] node, but there are none!" );
				buildChoice = null;
			}
			else
			{
				if( eNodeType == ENodeType.ENT_ANY )
				{
					// ANY type?? Okay, whatever!
					int nChoice = (int)(Math.random() * arrType.size());
					buildChoice = arrType.get(nChoice);
				}
				else
				{
					// Whatever type, super finding. Let's allow for a few tries so we SHOULD find something. if not, fail!
					if( eNodeType == ENodeType.ENT_END )
					{
						// find an end node.
						for( int nTries = 0; nTries < 15 ; ++nTries )
						{
							int nChoice = (int)(Math.random() * arrType.size());
							buildChoice = arrType.get(nChoice);
							if( buildChoice.testFlag(Tile.TILE_FLAGS.TF_NODE_END) )
								return buildChoice;
						}
					}
					else
					{
						// must be a start forced style
						for( int nTries = 0; nTries < 15 ; ++nTries )
						{
							int nChoice = (int)(Math.random() * arrType.size());
							buildChoice = arrType.get(nChoice);
							if( buildChoice.testFlag(Tile.TILE_FLAGS.TF_NODE_END) != true )
								return buildChoice;
						}
					}
					buildChoice = null;
				}
			}
		}
		return buildChoice;
	}

	Building getPathNode(int nIndex, String strType)
	{
		Building building;
		if( nIndex < 0 )
		{
			Log.d("FZ", "Asked for path node < 0." );
			building = null;
		}
		else if( strType == null && nIndex >= m_arrAllPathNodes.size() )
		{
			Log.d("FZ", "Asked for any node index " + nIndex + ", but only " + m_arrAllPathNodes.size() + " nodes!" );
			building = null;
		}
		else if( strType == null )
		{
			building = m_arrAllPathNodes.get(nIndex);
		}
		else
		{
            ArrayList<Building> arrType = m_dictCanPath.getBuildingArray(strType);
			if( nIndex >= arrType.size() )
			{
				Log.d("FZ", "Asked for [" + strType + "] node index " + nIndex + ", but only " + arrType.size() + " nodes!" );
				building = null;
			}
			else
			{
				building = arrType.get(nIndex);
			}
		}
		return building;

	}

	/**
	 * This must run before each search, because stPathNodes keeps state from the previous one. H
	 * is the column and row difference times 10, with rows in the doubled staggered units; for
	 * target (3,4) and node (1,9) it is (2 + 5) * 10 = 70. A destination without a ground tile
	 * returns before anything is reset.
	 */
	void clearMovementMapToDestination(MapCoord coordTile)
	{
		Tile tileDest = getGroundByCoord(coordTile);
		if( tileDest == null )
		{
			Log.d("FZ", "Trying to path to illegal map location of " + coordTile ); 
			return;
		}
	
		for( int nX = 0; nX < mColumns; ++nX )
			for( int nY = 0; nY < mRows; ++nY )
			{
				stPathNodes[nX][nY].ePath = PathNode.EPathState.EPS_UNSET;
				stPathNodes[nX][nY].nDistToTargetH = (Math.abs(coordTile.column - nX) + Math.abs(coordTile.row - nY))*10;
				stPathNodes[nX][nY].nDistFromSourceG = 0;
				stPathNodes[nX][nY].nWeightF = 0;
			}
		return;
	}
	
	ArrayList<MapCoord> pathFromNodeA(Building nodeA, Building nodeB, boolean fAllowDiagonals, Tile.TILE_FLAGS eTileType)
	{
		// Both nodes must share a subtag, compared ignoring case; otherwise the result is null,
		// not an empty list.
		ArrayList<MapCoord> arrPath;

		if (nodeA != null && nodeB != null)
		{
			if (!nodeA.m_strSubTag.equalsIgnoreCase(nodeB.m_strSubTag))
			{
				arrPath = null;
				Log.d("FZ", "Start node [" + nodeA.m_strSubTag + "] doesnt match end node [" + nodeB.m_strSubTag + "]");
			}
			else
			{
				arrPath = pathFromCoordA(nodeA.getMapCoord(), nodeB.getMapCoord(), fAllowDiagonals, eTileType);
			}
		}
		else
		{
			arrPath = null;
			Log.d("FZ", "Invalid node for path.");
		}
		return arrPath;
	}
	
	
	/**
	 * Results are cached by coordinate pair, and the empty list goes into the cache before the
	 * search runs, so a pair that fails once keeps returning that same empty list. Every caller
	 * gets the cached instance itself, so callers must not modify it. The search works in the
	 * shared static stPathNodes grid and resets it first.
	 */
	ArrayList<MapCoord> pathFromCoordA(MapCoord coordA, MapCoord coordB, boolean fAllowDiagonals, Tile.TILE_FLAGS eTileType)
	{
		/*
		 1) Set the heuristic score H for each node to the Manhattan heuristic: the sum of the absolute values
		   of the differences of the x (column) and y (row) coordinates of the current node and the destination node, 
		   times 10. This is the estimated (minimum) distance to the destination.
		 2) Initialize the open set and closed set
		   open set. A priority queue contains the nodes that will be evaluated by the algorithm. 
							If the destination is reached then success. Return success. Else continue...
		   closed set. This set contains nodes that will not be evaluated again.
		 3) Add the starting node to the open set.
		 4) While the open set is not empty, loop:
		   If the closed set is empty then return failure.
		   Let the node from the open set with the lowest score F be the current node.
		   Pop the current node from the open set and push it to the closed set.
		   Else let the current node equal the node from the open set with the lowest score F
		   Add all adjacent and traversable nodes in 4 cardinal directions only to the open set. 
		      These will be called successor nodes. For each successor node:
		     If a node is already in the closed set it will be ignored.
		     If it is not in the open set, set the current node as its parent. 
		        Record its g and f scores. Also record the distance from the source node as g. 
		        The distance from a tile to a cardinally adjacent tile is 10.
		     If it is in the open set and the current g is lower than the successor's g then update the successor. 
		        Set the current node as the successor's parent, and also update the successor's g score. 
		        If the node is in the closed set move it to the open set.
		 */
		ArrayList<MapCoord> arrPath;
		String strPath = MapCoord.makeNamedPair(coordA, coordB);
		arrPath = (ArrayList<MapCoord>) m_dictCachedPaths.getObject(strPath);
		if( arrPath != null )
		{
			return arrPath; // return the cached result!
		}
		arrPath = new ArrayList<MapCoord>(16);
		m_dictCachedPaths.put(strPath, arrPath);

		clearMovementMapToDestination(coordB);
		// Add the starting position to the open set, as we've already been initialized
		if( coordA.isUndefined() || stPathNodes[coordA.column][coordA.row].ePath != PathNode.EPathState.EPS_UNSET )
		{
			return arrPath;
		}

		stPathNodes[coordA.column][coordA.row].ePath = PathNode.EPathState.EPS_OPEN;

		boolean fAllDone = false;
		int nSteps = 0;
		int nMaxWeight = 1000;
		while( !fAllDone && nSteps < 100 )
		{
			int nWeightFLowest = 9999999;
			MapCoord coordLowest = MapCoord.makeUndefined();
			// run through all nodes and find the open one with the lowest weight
			for( int nColumn = 0; nColumn < mColumns; ++nColumn )
				for( int nRow = 0; nRow < mRows; ++nRow )
				{
					PathNode nodeCurrent = stPathNodes[nColumn][nRow];
					if( nodeCurrent.ePath != PathNode.EPathState.EPS_OPEN )
						continue;
					
					// Int haz a new weight?
					nodeCurrent.nWeightF = nodeCurrent.nDistFromSourceG + nodeCurrent.nDistToTargetH;
					if(  nodeCurrent.nWeightF < nWeightFLowest )
					{
						nWeightFLowest = nodeCurrent.nWeightF;
						coordLowest = MapCoord.make(nColumn, nRow);
					}
				}

			if( coordLowest.isUndefined() )
			{
				// we did not find any open coordinates -- total failure
				Log.d("FZ", "Failed to find a path between " + coordA + "and " + coordB );
				return arrPath;
			}

			// The goal was reached. The path is rebuilt by following coordParent from coordB back
			// to coordA, then prepending each coordinate. The list therefore runs from the first
			// step after coordA through to coordB and never contains coordA itself. When coordA
			// equals coordB, the start is popped first, nStep stays 0 and the path is empty.
			if( coordLowest.column == coordB.column && coordLowest.row == coordB.row )
			{
				// Success! We've builed ourselves a reverse path.
				// Count how many items we had to loop through backwards
				// so we can build forward.
				int nStep = 0;
				// Remember where we started, so we can do one last move more
				MapCoord coordStart = coordLowest;
				while( coordLowest.column != coordA.column || coordLowest.row != coordA.row )
				{
					coordLowest = stPathNodes[coordLowest.column][coordLowest.row].coordParent;
					++nStep;
				}
				// Now step forward
				coordLowest = coordStart; // back to the beginning
				for( int i = nStep - 1; i >= 0; --i )
				{
					// Prepend each step, walking back through the parents
					MapCoord coLowest = MapCoord.make(coordLowest);
					arrPath.add(0, coLowest);
					coordLowest = stPathNodes[coordLowest.column][coordLowest.row].coordParent;
				}
				break;
			}
			// Not there yet. Find coordinates that are adjacent and log them all. If they are
			// not already open and ahead of ones we've logged, change the parent and reset
			// the weights for that node as well.
			ArrayList<MapCoord> arrEmpties = getAdjacentEmptyGroundTiles(coordLowest, false, fAllowDiagonals, eTileType);
			int nNumMatches = arrEmpties.size();
			// close down this node, since we've processed it.
			stPathNodes[coordLowest.column][coordLowest.row].ePath = PathNode.EPathState.EPS_CLOSED;
			for( int i = 0; i < nNumMatches; ++i )
			{
				MapCoord coordNear = arrEmpties.get(i);
				PathNode nodeNear = stPathNodes[coordNear.column][coordNear.row];
				// Don't process ones we've already completed.
				if( nodeNear.ePath == PathNode.EPathState.EPS_CLOSED )
					continue;
				// Whether we process or not, we need to evaluate its best path
				int nNewG = stPathNodes[coordLowest.column][coordLowest.row].nDistFromSourceG + 10;
				if( nodeNear.ePath != PathNode.EPathState.EPS_OPEN && nNewG < nMaxWeight )
				{
					// Not open -- so let this current coordinate be the parent map.
					nodeNear.ePath = PathNode.EPathState.EPS_OPEN;
					nodeNear.coordParent = coordLowest;
					nodeNear.nDistFromSourceG = nNewG;
				}
				else if( nNewG < nodeNear.nDistFromSourceG && nNewG < nMaxWeight )
				{
					// Already open (in our processable list) so only set the parent if shorter than existing.
					nodeNear.coordParent = coordLowest;
					nodeNear.nDistFromSourceG = nNewG;
				}
			}
		}
		if( nSteps >= 100 )
			Log.d("FZ", "Whoops! We took too many tries in pathing!" );
		return arrPath;
	}

	
	ArrayList<Person> getPersonAt(CGPoint posTouch, float flRange)
	{
		// Only ground people are searched, and the distance must be strictly below flRange. Unlike
		// getPersonTouched, people with no hits left are included.
		CGPoint point = CGPoint.ccpSub(posTouch, getPosition());
		ArrayList<Person> aVictims = new ArrayList<Person>(10);

		// for now, just loop through people
		for (Iterator<Person> iterator = m_aPeople.iterator(); iterator.hasNext();)
		{
			Person personTest = iterator.next();
			CGPoint posPerson = personTest.getPosition();
			float flDist = CGPoint.ccpLength(CGPoint.ccpSub(point, posPerson));
			if( flDist < flRange )
				aVictims.add(personTest);
		}
		return aVictims;
	}
	

	public ArrayList<MapCoord> getAdjacentGroundTiles(MapCoord coordCenter, boolean fAllowSelf, boolean fAllowDiagonals)
	{
		// Rows are in doubled staggered units. The four neighbours always returned are one row
		// above and one row below, and their columns depend on row parity: even rows pair with
		// column - 1 and column, odd rows with column and column + 1. For (3,4) that gives (2,3),
		// (3,3), (2,5) and (3,5); for (3,5) it gives (3,4), (4,4), (3,6) and (4,6).
		// fAllowDiagonals adds the same column two rows away and the same row one column away.
		// Off-map neighbours are dropped, and self comes first when allowed.
		ArrayList<MapCoord> aTiles = new ArrayList<MapCoord>(8);
		int x, y;
		MapCoord mcOb;

		// Always add self, if allowed. Faster to check this outside of our loop.
		if( fAllowSelf )
		{
			mcOb = MapCoord.make(coordCenter.column, coordCenter.row);
			aTiles.add(mcOb);
		}

		if( fAllowDiagonals )
		{
			// directly above
			x = coordCenter.column;
			y = coordCenter.row - 2;
			if( y >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
	
			// directly below
			x = coordCenter.column;
			y = coordCenter.row + 2;
			if( y < mRows )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
	
			// directly left
			x = coordCenter.column - 1;
			y = coordCenter.row;
			if( x >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
	
			// directly right
			x = coordCenter.column + 1;
			y = coordCenter.row;
			if( x < mColumns )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
		}
		
		if( (coordCenter.row % 2) == 0 )
		{
			// upper left
			x = coordCenter.column - 1;
			y = coordCenter.row - 1;
			if( x >= 0 && y >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// upper right
			x = coordCenter.column;
			y = coordCenter.row - 1;
			if( y >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// lower left
			x = coordCenter.column - 1;
			y = coordCenter.row + 1;
			if( x >= 0 && y < mRows )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// lower right
			x = coordCenter.column;
			y = coordCenter.row + 1;
			if( y < mRows )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
		}
		else
		{
			// upper nearer
			x = coordCenter.column;
			y = coordCenter.row - 1;
			if( y >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// upper farther
			x = coordCenter.column + 1;
			y = coordCenter.row - 1;
			if( x < mColumns && y >= 0 )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// lower nearer
			x = coordCenter.column;
			y = coordCenter.row + 1;
			if( y < mRows )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}

			// lower farther
			x = coordCenter.column + 1;
			y = coordCenter.row + 1;
			if( x < mColumns && y < mRows )
			{
				mcOb = MapCoord.make(x, y);
				aTiles.add(mcOb);
			}
		}
		return aTiles;
	}

	public ArrayList<MapCoord> getAdjacentEmptyGroundTiles(MapCoord coordCenter, boolean fAllowSelf, boolean fAllowDiagonals, Tile.TILE_FLAGS eTileType)
	{
		// With TF_NONE no ground flag is checked. Otherwise each neighbour needs a ground tile
		// that carries eTileType. A building blocks a tile only at stage 1 or higher, so stage-0
		// buildings count as empty.
		ArrayList<MapCoord> aTiles = getAdjacentGroundTiles(coordCenter, fAllowSelf, fAllowDiagonals);
		ArrayList<MapCoord> aEmptyTiles = new ArrayList<MapCoord>(aTiles.size());
		Tile tileFound;
		Building buildFound;
		
		for (Iterator<MapCoord> iterator = aTiles.iterator(); iterator.hasNext();)
		{
			MapCoord coordTile = iterator.next();
			if( eTileType != Tile.TILE_FLAGS.TF_NONE )
			{
				tileFound = getGroundByCoord(coordTile);
				if( !tileFound.testFlag(eTileType) )
					continue;
			}
			buildFound = getBuildingByCoord(coordTile);
			if( buildFound != null && buildFound.getStage() >= 1 )
				continue;
			
			aEmptyTiles.add(coordTile);
		}
		
		return aEmptyTiles;
	}

	enum ENodeType
	{
		/**
		 * getRandomPathNodeOfType treats ENT_START and NUM_ENT_TYPES alike, as anything that is
		 * neither ANY nor END.
		 */
		ENT_ANY,
		ENT_START,
		ENT_END,
		NUM_ENT_TYPES
	};
}
