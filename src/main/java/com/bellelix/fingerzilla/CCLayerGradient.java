package com.bellelix.fingerzilla;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.types.ccColor4B;

/**
 * A full-window colour layer fading from a start colour (top) to an end colour (bottom). The
 * layer keeps the start colour as its own colour and holds the end colour beside it.
 */
public class CCLayerGradient extends CCColorLayer
{
	ccColor4B m_colEnd;

	public static CCLayerGradient layerWithColor(ccColor4B colStart, ccColor4B colEnd)
	{
		return new CCLayerGradient(colStart, colEnd);
	}

	protected CCLayerGradient(ccColor4B colStart, ccColor4B colEnd)
	{
		super(colStart);
		m_colEnd = colEnd;
	}
}
