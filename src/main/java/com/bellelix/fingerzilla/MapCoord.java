/*
 * A grid coordinate made of a column (x) and a row (y), where Integer.MAX_VALUE in either part
 * marks it as undefined. Includes static factories and text forms for logging.
 */
package com.bellelix.fingerzilla;

class MapCoord {
	public static final int COORD_UNDEFINED = Integer.MAX_VALUE;
	
	int row, column;
	
	/**
	 * The argument order maps x to column and y to row.
	 */
	public static MapCoord make( int x, int y )
	{
		MapCoord ret = new MapCoord();
		ret.column = x;
		ret.row = y;

		return ret;
	}
	/**
	 * Copies both fields, so later changes to the source do not affect the result.
	 */
	public static MapCoord make( MapCoord coordSource ) {
		MapCoord ret = new MapCoord();
		ret.column = coordSource.column;
		ret.row = coordSource.row;
		
		return ret;
	}
	public static MapCoord makeUndefined() {
		return MapCoord.make( COORD_UNDEFINED, COORD_UNDEFINED );
	}
	/**
	 * True if either part is undefined, not only when both are.
	 */
	boolean isUndefined() {
		return ( column == COORD_UNDEFINED || row == COORD_UNDEFINED );
	}
	
	@Override
	public String toString()
	{
		return ("(" + column + ", " + row + ")");
	}
	/**
	 * Joins two coordinates as text, e.g. "(1, 2) => (3, 4)".
	 */
	public static String makeNamedPair( MapCoord coordFirst, MapCoord coordSecond ) {
		String strFirst = coordFirst.toString();
		String strSecond = coordSecond.toString();
		return (strFirst + " => " + strSecond);
	}
}
