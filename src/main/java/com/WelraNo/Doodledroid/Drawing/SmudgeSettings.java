/*
 * Smudge tool settings: a radius, a hard or soft edge, and an opacity stored as alpha / 255 while
 * the size and alpha interfaces exchange integers. ApplyUserSettings copies the user-facing size,
 * opacity and hardness settings into these fields, and fromActionMessage copies loaded fields back
 * into them. copy is a message round trip.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.SizeSettings;
import com.WelraNo.Doodledroid.Drawing.New.SmudgeHardnessSettings;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class SmudgeSettings extends DrawingToolSettings implements DrawingToolSettings.IAlpha, DrawingToolSettings.ISize {

    public int Radius;

    public boolean HardEdge;

    public float Opacity;

    private SizeSettings _userSizeSettings;
    private OpacitySettings _userOpacitySettings;
    private SmudgeHardnessSettings _userHardnessSettings;

    public SmudgeSettings() {
        this(0, 0, 0, true);
    }

    /**
     * Until ApplyUserSettings runs, the fields keep these constructor values rather than the user
     * defaults set in InitUserSettings; the no-argument form gives radius 0 and opacity 0.
     */
    public SmudgeSettings(int id, int radius, int opacity, boolean hardEdge) {
        super(id, DrawMode.DRAW_MODE_SMUDGE, true, false, true, false);

        this.Radius = radius;
        this.setAlpha(opacity);
        this.HardEdge = hardEdge;

        InitUserSettings();
    }

    public SmudgeSettings copy() {
        SmudgeSettings copy = new SmudgeSettings();

        copy.fromActionMessage(this.toActionMessage());

        return copy;
    }

    private void InitUserSettings() {
        this._userSettings.clear();
        //User preferences
        _userSettings.add(_userSizeSettings = new SizeSettings());
        _userSettings.add(_userOpacitySettings = new OpacitySettings());
        _userSettings.add(_userHardnessSettings = new SmudgeHardnessSettings());

        //Defaults
        _userOpacitySettings.Selection = 255;
        _userSizeSettings.Selection = 25;
        _userHardnessSettings.SetSelection(SmudgeHardnessSettings.SMUDGE_SOFT);
    }

    @Override
    public ActionMessage toActionMessage() {
        ActionMessage m = super._toActionMessage();

        m.id = ActionMessage.ActionMessageType.DrawingTool_Smudge;

        m.body.putInt("Radius", this.Radius);
        m.body.putBoolean("HardEdge", this.HardEdge);
        m.body.putFloat("Opacity", this.Opacity);

        return m;
    }

    @Override
    public void fromActionMessage(ActionMessage m) {
        super._fromActionMessage(m);

        // Each read falls back to the current value, so a message missing a key leaves that field
        // unchanged.
        this.Radius = m.body.getInt("Radius", this.Radius);
        this.HardEdge = m.body.getBoolean("HardEdge", this.HardEdge);
        this.Opacity = m.body.getFloat("Opacity", this.Opacity);

        this._userSizeSettings.Selection = getSize();
        this._userOpacitySettings.Selection = getAlpha();
        this._userHardnessSettings.SetSelection(this.HardEdge ? SmudgeHardnessSettings.SMUDGE_HARD : SmudgeHardnessSettings.SMUDGE_SOFT);
    }

    @Override
    public void setSize(int newSize) {
        this.Radius = newSize;
    }

    @Override
    public int getSize() {
        return this.Radius;
    }

    /**
     * Radius stays in the units the size setting uses and is converted with DoodleManager.dipToPx
     * only here, when pixels are needed.
     */
    public int getRadiusPx() {
        return DoodleManager.dipToPx(this.Radius);
    }

    @Override
    public void setAlpha(int alpha) {
        this.Opacity = alpha / 255f;
    }

    @Override
    public int getAlpha() {
        // The cast truncates, so a value from setAlpha can come back one lower when the float
        // product falls just short of a whole number; 255 maps to 1.0 and back to 255.
        return (int)(this.Opacity * 255);
    }

    @Override
    public void ApplyUserSettings(){
        //Apply user settings to settings object
        //Brush Size
        setSize(_userSizeSettings.Selection);

        //Opacity
        setAlpha(_userOpacitySettings.Selection);

        // HardEdge is true only for SMUDGE_HARD; any other hardness selection gives a soft edge.
        HardEdge = _userHardnessSettings.GetSelection().Id == SmudgeHardnessSettings.SMUDGE_HARD;
    }
}
