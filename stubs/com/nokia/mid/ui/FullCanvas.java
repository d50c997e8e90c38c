/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that covers the
 * whole screen. The game draws and handles its soft keys (-6, -7) itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
