/*
 * Lets callers obtain a BristleBuffer from an implementing object.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import com.WelraNo.Doodledroid.Drawing.BristleBuffer;

public interface IBristleBufferProvider {
	public BristleBuffer getBrushBuffer();
}
