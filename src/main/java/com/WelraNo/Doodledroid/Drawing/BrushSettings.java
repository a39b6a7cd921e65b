/*
 * Adds a texture to the bristle brush settings and links the brush to four user-facing setting
 * objects for size, opacity, texture and color, kept in the inherited _userSettings list.
 * InitUserSettings fills in any missing setting object and seeds the selections from fixed
 * defaults and the current Texture, so Texture must be assigned before it runs. ApplyUserSettings
 * copies the user selections onto the brush. fromActionMessage goes the other way: it pushes
 * loaded values into the selections, then takes the texture back from the texture selection.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.SizeSettings;
import com.WelraNo.Doodledroid.Drawing.New.TextureSettings;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

import java.util.ArrayList;

/**
 * Settings used by standard brushes.
 */
public class BrushSettings extends BristleBrushSettings implements DrawingToolSettings.ITexture {
	public BrushTexture Texture;
	/**
	 * Carried through action messages; starts at 0.
	 */
	public float TexturePosition=0;

	public BrushSettings() {
		super();
		// Assigned before InitUserSettings, which looks up the texture selection by this texture's
		// id.
		Texture = StandardBrushTextures.getHd_brush(); //set a default texture;
		InitUserSettings();
	}
	
	public BrushSettings(
			int toolIndex,
			BrushTexture texture,
			int baseWidth,
			int alpha,
			float pressureTransparencyFactor,
			float speedTransparencyFactor,
			float pressureWidthFactor,
			float positionWidthFactor,
			float speedWidthFactor,
			float tipPercentOfBase) {
		super(toolIndex, 0, baseWidth, alpha, pressureTransparencyFactor, speedTransparencyFactor, pressureWidthFactor, positionWidthFactor, speedWidthFactor, tipPercentOfBase);
		this.Texture = texture;
		InitUserSettings();
	}
	
	public BrushSettings(
			int toolIndex,
			BrushTexture texture,
			int baseWidth,
			int alpha,
			float pressureTransparencyFactor,
			float speedTransparencyFactor,
			float pressureWidthFactor,
			float positionWidthFactor,
			float speedWidthFactor,
			float tipPercentOfBase,
			OpacitySettings opacitySettings,
			TextureSettings textureSettings,
			SizeSettings sizeSettings
			) {
		super(toolIndex, 0, baseWidth, alpha, pressureTransparencyFactor, speedTransparencyFactor, pressureWidthFactor, positionWidthFactor, speedWidthFactor, tipPercentOfBase);
		this.Texture = texture;

		// A null argument gets a fresh setting object. InitUserSettings keeps these instances but
		// still overwrites their selections with its defaults.
		this._userOpacitySettings = opacitySettings == null 
				? new OpacitySettings()
				: opacitySettings;
		
		this._userTextureSettings = textureSettings == null
				? new TextureSettings()
				: textureSettings;
		
		this._userSizeSettings = sizeSettings == null
				? new SizeSettings()
				: sizeSettings;

		
		InitUserSettings();

	}
	
	private TextureSettings _userTextureSettings;
	private SizeSettings _userSizeSettings;
	private OpacitySettings _userOpacitySettings;
	private ColorSetting _userColorSetting;
	private void InitUserSettings() {
		if (_userTextureSettings==null) _userTextureSettings = new TextureSettings();
		if (_userSizeSettings==null) _userSizeSettings = new SizeSettings();
		if (_userOpacitySettings==null) _userOpacitySettings = new OpacitySettings();
		
		// Rebuilt on each call in a fixed order: size, opacity, texture, color. A new ColorSetting
		// is created each time.
		_userSettings = new ArrayList<>();
		_userSettings.add(_userSizeSettings);
		_userSettings.add(_userOpacitySettings);
		_userSettings.add(_userTextureSettings);
		_userSettings.add(_userColorSetting = new ColorSetting());
		
		// Expects FindByTexture to return an entry for the current texture id; that entry's Id
		// becomes the texture selection.
		_userTextureSettings.SetSelection(_userTextureSettings.FindByTexture(Texture.getId()).Id);
		// Defaults are fixed values, not taken from the constructor's alpha or width: opacity 255,
		// size 25 and opaque black.
		_userOpacitySettings.Selection = 255;
		_userSizeSettings.Selection = 25;
		_userColorSetting.Color = 0xFF000000;
	}
	
	/**
	 * An inner, non-static class, so creating one needs an enclosing BrushSettings instance.
	 */
	public class SizeSettingsFactory {
		public SizeSettings Create() {
			return new SizeSettings();
		}
	}

	public int GetTextureId() {
		final int smallRid = Texture.getSmallResourceId();
		// The small resource is used only when one exists (id not -1) and the width is at most the
		// medium standard size; otherwise the full resource is used.
		if (smallRid != -1 && this.BaseWidth <= StandardBrushSizes.Medium.widthDips) {
			return smallRid;
		} else {
			return Texture.getResourceId();
		}
	}
	
	public ActionMessage toActionMessage() {
		ActionMessage message = super.toActionMessage();
		// Replaces the id set by the base message so that receivers treat the message as a brush
		// tool.
		message.id = ActionMessage.ActionMessageType.DrawingTool_Brush;
		// Writes only the texture id under textureId; a texture loaded from a path has id -1 and
		// its path is not carried.
		Texture.toBundle(message.body);
		message.body.putFloat("TexturePosition", TexturePosition);
		return message;
	}
	
	public void fromActionMessage(ActionMessage message) {
		super.fromActionMessage(message);
		// Falls back to the current texture id when the message has no textureId.
		int textureId = message.body.getInt("textureId", Texture.getId());
		this.TexturePosition = message.body.getFloat("TexturePosition", TexturePosition);
		
		//remember that textureid always refers to a standard texture, never a user texture.
		_userTextureSettings.SetSelection(_userTextureSettings.FindByTexture(textureId).Id);
		// Once the base fields are loaded, the selections are synced to them so that a later
		// ApplyUserSettings keeps the received values.
		_userSizeSettings.Selection = getSize();
		_userOpacitySettings.Selection = getAlpha();
		_userColorSetting.Color = this.Color;
		// The texture comes from the selection rather than directly from the id, so it ends up as
		// the entry that FindByTexture matched.
		setTexture(_userTextureSettings.GetSelection().Texture);
	}

	@Override
	public void setTexture(BrushTexture texture) {
		Texture = texture;
	}

	@Override
	public BrushTexture getTexture() {
		return Texture;
	}
	
	@Override
	public void ApplyUserSettings() {
		this.setTexture(_userTextureSettings.GetSelection().Texture);
		// Goes through setSize, so TipWidth is recomputed from the selected size.
		this.setSize(_userSizeSettings.Selection);
		this.setAlpha(_userOpacitySettings.Selection);
		this.Color = _userColorSetting.Color;
	}
}
