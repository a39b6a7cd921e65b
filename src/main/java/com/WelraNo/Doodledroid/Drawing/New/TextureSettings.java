/*
 * Builds a fixed list of nine built-in brush textures, each under a constant setting id, and looks
 * entries up by the id of the texture they wrap.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;

public class TextureSettings extends ListSetting<TextureSetting>{
	public static final int TEXTURE_BRUSH = 1, TEXTURE_PENCIL= 2, TEXTURE_INKBLOT = 3;
	public static final int TEXTURE_EDGY = 4, TEXTURE_CYBER = 5, TEXTURE_TORN = 6;
	public static final int TEXTURE_LEAF = 7, TEXTURE_SOLID = 8, TEXTURE_PEN = 9;
	
	public TextureSettings() {
		// List order differs from id order: the pen entry comes first.
		_settings.add(new TextureSetting(TEXTURE_PEN, StandardBrushTextures.getHd_pen()));
		_settings.add(new TextureSetting(TEXTURE_BRUSH, StandardBrushTextures.getHd_brush()));
		_settings.add(new TextureSetting(TEXTURE_PENCIL, StandardBrushTextures.getHd_pencil()));
		_settings.add(new TextureSetting(TEXTURE_INKBLOT, StandardBrushTextures.getHd_ink_blot()));
		_settings.add(new TextureSetting(TEXTURE_EDGY, StandardBrushTextures.getHd_edgy()));
		_settings.add(new TextureSetting(TEXTURE_CYBER, StandardBrushTextures.getHd_cyber()));
		_settings.add(new TextureSetting(TEXTURE_TORN, StandardBrushTextures.getHd_torn()));
		_settings.add(new TextureSetting(TEXTURE_LEAF, StandardBrushTextures.getHd_leaf()));
		_settings.add(new TextureSetting(TEXTURE_SOLID, StandardBrushTextures.getSolid()));
	}
	
	/**
	 * Matches on the wrapped BrushTexture's own id, not the setting Id, and returns null when no
	 * entry matches.
	 */
	public TextureSetting FindByTexture(int textureId) {
		for(TextureSetting ts :  _settings) {
			if(ts.Texture.getId() == textureId) return ts;
		}
		return null;
	}
	
}
