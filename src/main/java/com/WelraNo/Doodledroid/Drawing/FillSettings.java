/*
 * Settings for the fill tool: a tolerance plus fill and background colors, each mirrored by a user
 * setting. ApplyUserSettings copies the user selections into the fields. fromActionMessage copies
 * the loaded fields back into the user settings, so both agree after a load.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.New.BGColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.ToleranceSettings;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class FillSettings extends DrawingToolSettings implements DrawingToolSettings.ITolerance {
    public int Tolerance = 100;
    /**
     * Packed ARGB ints: -16777216 is opaque black and BGColor -1 is opaque white.
     */
    public int Color = -16777216;
    public int BGColor = -1;

    private ToleranceSettings _userSettingsTolerance;
    private ColorSetting _userColorSetting;
    private BGColorSetting _userBGColorSetting;

    public FillSettings(int id, int tolerance){
        super(id, DrawMode.DRAW_MODE_FILL, false, false, false, true);
        // Set before InitUserSettings so that the tolerance user setting starts from this value
        // rather than 100.
        Tolerance = tolerance;
        InitUserSettings();
    }

    @Override
    public void setTolerance(int tolerance) {
        Tolerance = tolerance;
    }

    @Override
    public int getTolerance() {
        return Tolerance;
    }

    /**
     * Uses id 0 and keeps the default Tolerance of 100.
     */
    public FillSettings(){this(0);}

    public FillSettings(int id){
        super(id, DrawMode.DRAW_MODE_FILL, false, false, false, true);
        InitUserSettings();
    }

    private void InitUserSettings(){
        _userSettings.clear();
        _userSettings.add(_userSettingsTolerance = new ToleranceSettings());
        _userSettings.add(_userColorSetting = new ColorSetting());
        _userSettings.add(_userBGColorSetting = new BGColorSetting());
        // Takes whatever Tolerance holds when the constructor calls this method: 100 unless a
        // value was passed in.
        _userSettingsTolerance.Selection = getTolerance();
        _userColorSetting.Color = -16777216;
        _userBGColorSetting.Color = -1;
    }

    @Override
    public void ApplyUserSettings() {
        setTolerance(_userSettingsTolerance.Selection);
        Color = _userColorSetting.Color;
        BGColor = _userBGColorSetting.Color;
    }

    @Override public ActionMessage toActionMessage()
    {
        ActionMessage msg = super._toActionMessage();
        msg.id = ActionMessage.ActionMessageType.DrawingTool_Fill;
        msg.body.putInt("Tolerance", Tolerance);
        msg.body.putInt("Color",Color);
        msg.body.putInt("BGColor",BGColor);
        return msg;
    }

    @Override public void fromActionMessage(ActionMessage msg)
    {
        super._fromActionMessage(msg);
        Tolerance = msg.body.getInt("Tolerance", Tolerance);
        Color = msg.body.getInt("Color",Color);
        BGColor = msg.body.getInt("BGColor",BGColor);

        //Sync up User Settings
        _userColorSetting.Color = Color;
        _userBGColorSetting.Color = BGColor;
        _userSettingsTolerance.Selection = getTolerance();
    }
}
