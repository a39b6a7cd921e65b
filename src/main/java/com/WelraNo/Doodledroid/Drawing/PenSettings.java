/*
 * Pen tool settings built on the bristle brush settings, adding a color and a list of user-facing
 * settings for size, color and opacity. Values flow both ways: ApplyUserSettings copies the user
 * settings into the tool fields, and fromActionMessage copies loaded tool fields back into the
 * user settings so the two stay in step. copy relies on the same message round trip.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.PenSizeSettings;
import com.WelraNo.Doodledroid.Drawing.New.PenTipSettings;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class PenSettings extends BristleBrushSettings implements DrawingToolSettings.ISize {

    //User settings
    private PenTipSettings _userPenTipSettings;
    private PenSizeSettings _userSizeSettings;
    private ColorSetting _userColorSetting;
    private OpacitySettings _userOpacitySettings;

    public int Color = -16777216;

    public PenSettings() {
        this(0, 0);
    }

    public PenSettings(int id, int alpha) {
        super(id, 0, 3, alpha, 0.2f, 0.4f, 0.3f, 0, 0.7f, 0.5f, 1f, 1f, 1f);

        InitUserSettings();
    }

    /**
     * Copies by serializing and deserializing, so the copy gets only what toActionMessage writes,
     * and fromActionMessage refreshes its user settings from those values.
     */
    public PenSettings copy() {
        PenSettings copy = new PenSettings();

        copy.fromActionMessage(this.toActionMessage());

        return copy;
    }

    private void InitUserSettings(){
        //User preferences
        _userSettings.clear();
        _userSettings.add(_userSizeSettings = new PenSizeSettings());
        _userSettings.add(_userColorSetting = new ColorSetting());
        _userSettings.add(_userOpacitySettings = new OpacitySettings());

        //Defaults
        _userSizeSettings.Selection = 25;
        _userColorSetting.Color = -16777216;
        _userOpacitySettings.Selection = OpacitySettings.Opaque;
    }

    @Override
    public ActionMessage toActionMessage() {
        ActionMessage m = super.toActionMessage();

        m.id = 2;

        m.body.putInt("Color", this.Color);

        return m;
    }

    @Override
    public void fromActionMessage(ActionMessage msg) {
        super.fromActionMessage(msg);

        // Falls back to the current Color when the message has no "Color" key, so such a message
        // leaves the color unchanged.
        this.Color = msg.body.getInt("Color", this.Color);

        this._userSizeSettings.Selection = getSize();
        this._userColorSetting.Color = this.Color;
        this._userOpacitySettings.Selection = getAlpha();
    }

    @Override
    public void ApplyUserSettings(){
        //Apply user settings to settings object
        //Brush Size
        setSize(_userSizeSettings.Selection);

        this.Color = _userColorSetting.Color;

        //Opacity
        setAlpha(_userOpacitySettings.Selection);
    }

}
