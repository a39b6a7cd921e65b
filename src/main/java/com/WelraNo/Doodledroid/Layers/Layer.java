/*
 * Base drawing layer that holds a visibility flag and a Porter-Duff transfer mode, which starts as
 * SRC_OVER; its draw method paints nothing at this level.
 */
package com.WelraNo.Doodledroid.Layers;

import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class Layer
{
	private boolean _visible = true;

	public boolean is_visible() {
		return _visible;
	}

	public void set_visible(boolean visible) {
		this._visible = visible;
	}
	
	private PorterDuff.Mode _xferMode = PorterDuff.Mode.SRC_OVER;

	public void set_xferMode(PorterDuff.Mode mode) {
		this._xferMode = mode;
	}
	
	public PorterDuff.Mode get_xferMode() {
		return _xferMode;
	}

	public void draw(Canvas canvas){}
}
