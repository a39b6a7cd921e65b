/*
 * Settings for the eraser tool: radius, transparency and two pressure flags, with size and opacity
 * user settings that mirror Radius and Transparency. ApplyUserSettings copies the user selections
 * into the fields. toActionMessage serializes the fields and also copies them back into the user
 * settings.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.SizeSettings;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class EraserSettings extends DrawingToolSettings implements DrawingToolSettings.ISize {

    public int Radius;
    public int Transparency;
    public boolean PressureTransparency;
    public boolean PressureRadius;

    private SizeSettings _userSizeSettings;
    private OpacitySettings _userOpacitySettings;

    /**
     * Leaves id and the support flags at their defaults; copy fills them in afterward through
     * fromActionMessage.
     */
    public EraserSettings() {
        InitUserSettings();
    }

    public EraserSettings(int id, int radius, int trans, boolean pressureTrans, boolean pressureRadius) {
        super(id, DrawMode.DRAW_MODE_ERASER, true, false, true, false);
        Radius = radius;
        Transparency = trans;
        PressureTransparency = pressureTrans;
        PressureRadius = pressureRadius;
        InitUserSettings();
    }

    private void InitUserSettings(){
        _userSettings.clear();
        _userSettings.add(_userSizeSettings = new SizeSettings());
        _userSettings.add(_userOpacitySettings = new OpacitySettings());
        // Defaults that hold until the first apply or serialize: opacity 255 and size 25.
        _userOpacitySettings.Selection = 255;
        _userSizeSettings.Selection = 25;
    }

    public EraserSettings copy()
    {
        EraserSettings copy = new EraserSettings();
        // Copies through a message round trip, so only serialized fields carry over; the copy's
        // user settings keep 25 and 255 until its own toActionMessage runs.
        copy.fromActionMessage(this.toActionMessage());
        return copy;
    }

    @Override public ActionMessage toActionMessage()
    {
        ActionMessage msg = super._toActionMessage();
        msg.id = ActionMessage.ActionMessageType.DrawingTool_Eraser;
        msg.body.putInt("Radius", Radius);
        msg.body.putInt("Transparency", Transparency);
        msg.body.putBoolean("PressureTransparency", PressureTransparency);
        msg.body.putBoolean("PressureRadius", PressureRadius);
        // fromActionMessage does not touch the user settings, so this is where they catch up with
        // loaded fields.
        _userSizeSettings.Selection = getSize();
        _userOpacitySettings.Selection = Transparency;
        return msg;
    }

    @Override public void fromActionMessage(ActionMessage msg)
    {
        super._fromActionMessage(msg);
        Radius = msg.body.getInt("Radius", Radius);
        Transparency = msg.body.getInt("Transparency", Transparency);
        PressureTransparency = msg.body.getBoolean("PressureTransparency", PressureTransparency);
        PressureRadius = msg.body.getBoolean("PressureRadius", PressureRadius);
    }

    @Override
    public void setSize(int size) {
        Radius = size;
    }

    @Override
    public int getSize() {
        return Radius;
    }

    public float getRadiusPx() {
        // Radius is converted through DoodleManager.dipToPx on each call; it is not cached.
        return DoodleManager.dipToPx(Radius);
    }

    @Override
    public void ApplyUserSettings() {
        setSize(_userSizeSettings.Selection);
        Transparency = _userOpacitySettings.Selection;
    }
}
