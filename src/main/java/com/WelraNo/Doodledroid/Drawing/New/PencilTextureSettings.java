/*
 * Clears the inherited texture list first, so the HD pencil texture is the only choice.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;

public class PencilTextureSettings extends TextureSettings
{
	public PencilTextureSettings()
	{
		_settings.clear();
		_settings.add(new TextureSetting(TEXTURE_PENCIL, StandardBrushTextures.getHd_pencil()));	
	}

}
