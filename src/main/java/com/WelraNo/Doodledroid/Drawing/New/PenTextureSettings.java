/*
 * Clears the inherited texture list first, so the HD pen texture is the only choice.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;

public class PenTextureSettings extends TextureSettings
{
	public PenTextureSettings()
	{
		_settings.clear();
		_settings.add(new TextureSetting(TEXTURE_PEN, StandardBrushTextures.getHd_pen()));
	}
}
