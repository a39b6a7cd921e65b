/*
 * Stamp brush settings on top of the bristle brush settings: color, background color, opacity and
 * a stamp texture chosen from a texture list. ApplyUserSettings copies the user-facing size,
 * opacity, color, texture and background color into the fields, and fromActionMessage refreshes
 * them from the fields. RefreshSettings rebuilds the texture list and then reapplies everything.
 * Texture is set during construction, which toActionMessage and fromActionMessage rely on when
 * they read its Id.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.Drawing.New.BGColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.BlendSettings;
import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.StampBrushSizeSettings;
import com.WelraNo.Doodledroid.Drawing.New.StampTexture;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.R;

public class StampBrushSettings extends BristleBrushSettings implements DrawingToolSettings.IAlpha, DrawingToolSettings.ISize {

    public int Blend = BlendSettings.BLEND_DEFAULT;
    public StampTexture Texture;
    public int Color;
    public int BGColor = -1;
    public float Opacity;
    //User settings
    private ColorSetting _userColorSetting;
    private OpacitySettings _userOpacitySettings;
    private StampTextureSetting _userStampTextureSetting;
    private BGColorSetting _userBGColorSetting;
    private BlendSettings _userBlendSettings;
    private StampBrushSizeSettings _userSizeSettings;

    public StampBrushSettings() {
        this(0, 0);
    }

    public StampBrushSettings(int id, int opacity) {
        super(id, 0, 25, opacity, 0.2f, 0.4f, 0.9f, 0.1f, 0.9f, 0.2f, 1f, 1f, 1f);

        this.setAlpha(opacity);

        this.Color = -16777216;

        InitUserSettings();
    }

    public StampBrushSettings copy() {
        StampBrushSettings copy = new StampBrushSettings();

        copy.fromActionMessage(this.toActionMessage());

        return copy;
    }

    /**
     * The current selection is captured before Init(true) rebuilds the list. It is restored only
     * when a texture with the same Id still exists; otherwise the selection Init leaves is kept.
     * ApplyUserSettings then pushes every user setting into the fields, not only the texture.
     */
    @Override
    public void RefreshSettings(){
        //Reinitialize the texture list, keeping the current selection where possible
        StampTexture originalTexture = _userStampTextureSetting.GetSelection();

        _userStampTextureSetting.Init(true);

        //If the selection is not nul
        if(originalTexture != null) {
            //And we are able to select it
            if(_userStampTextureSetting.GetItemById(originalTexture.Id) != null) {
                //Come back to original selection
                _userStampTextureSetting.SetSelection(originalTexture.Id);
            }
        }

        ApplyUserSettings();
    }

    private void InitUserSettings() {
        //User preferences
        _userSettings.clear();
        _userSettings.add(_userSizeSettings = new StampBrushSizeSettings());
        _userSettings.add(_userOpacitySettings = new OpacitySettings());
        _userSettings.add(_userColorSetting = new ColorSetting());
        _userSettings.add(_userStampTextureSetting = new StampTextureSetting());
        _userSettings.add(_userBGColorSetting = new BGColorSetting());

        //Defaults
        _userOpacitySettings.Selection = 255;
        _userSizeSettings.Selection = 25;
        _userColorSetting.Color = -16777216;
        _userStampTextureSetting.SetSelection(R.raw.brush_1);
        _userBGColorSetting.Color = -1;
        // Texture holds the default selection from construction on, before any message is read.
        Texture = _userStampTextureSetting.GetSelection();
    }

    /**
     * Picks the standard size whose width is nearest BaseWidth and asks the texture for a drawable
     * of that size at the given opacity.
     */
    public Drawable getTextureDrawable(Context context, int opacity) {
        BrushSize size = StandardBrushSizes.byWidth(BaseWidth);
        return Texture.getDrawable(context, size, opacity);
    }

    @Override
    public ActionMessage toActionMessage() {
        ActionMessage m = super.toActionMessage();

        m.id = 2;

        m.body.putInt("Color", this.Color);
        m.body.putInt("Texture11", this.Texture.Id);
        m.body.putInt("BGColor", this.BGColor);

        return m;
    }

    @Override
    public void fromActionMessage(ActionMessage msg) {
        super.fromActionMessage(msg);

        // A message without "Texture11" keeps the current texture Id. The Id is looked up in the
        // current texture list, so the result depends on what that list holds at the time.
        this.Texture = _userStampTextureSetting.GetItemById(msg.body.getInt("Texture11", this.Texture.Id));
        this.Color = msg.body.getInt("Color", this.Color);
        this.BGColor = msg.body.getInt("BGColor", this.BGColor);

        this._userSizeSettings.Selection = getSize();
        this._userOpacitySettings.Selection = getAlpha();
        // Syncing back makes the user settings show the loaded values, so a later
        // ApplyUserSettings reproduces the same fields.
        this._userStampTextureSetting.SetSelection(this.Texture.Id);
        this._userColorSetting.Color = this.Color;
        this._userBGColorSetting.Color = this.BGColor;
    }

    @Override
    public void ApplyUserSettings(){
        //Apply user settings to settings object
        //Brush Size
        setSize(_userSizeSettings.Selection);

        //Opacity
        setAlpha(_userOpacitySettings.Selection);

        this.Color = _userColorSetting.Color;
        this.Texture = _userStampTextureSetting.GetSelection();
        this.BGColor = _userBGColorSetting.Color;
    }
}
