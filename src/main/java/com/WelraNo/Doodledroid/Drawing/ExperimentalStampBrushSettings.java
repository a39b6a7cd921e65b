/*
 * Bristle-brush settings that also carry a brush texture and mark their messages as the
 * stamp-brush type. The texture adds its own bundle fields to the parent's message and reads them
 * back from it. StrokeDrawable must be non-null before toActionMessage or fromActionMessage is
 * called.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class ExperimentalStampBrushSettings extends BristleBrushSettings implements DrawingToolSettings.ITexture {

    public BrushTexture StrokeDrawable;

    public ExperimentalStampBrushSettings(int id, BrushTexture texture, int baseWidth, int alpha, float pressureTransparencyFactor, float speedTransparencyFactor, float pressureWidthFactor, float positionWidthFactor, float speedWidthFactor, float tipPercentOfBase)
    {
        super(id, 0, baseWidth, alpha, pressureTransparencyFactor, speedTransparencyFactor, pressureWidthFactor, positionWidthFactor, speedWidthFactor, tipPercentOfBase);
        StrokeDrawable = texture;
    }

    @Override
    public void setTexture(BrushTexture texture) {
        StrokeDrawable = texture;
    }

    @Override
    public BrushTexture getTexture() {
        return StrokeDrawable;
    }

    @Override public ActionMessage toActionMessage()
    {
        ActionMessage msg = super.toActionMessage();
        msg.id = ActionMessage.ActionMessageType.DrawingTool_StampBrush;
        // Runs after the parent has filled msg.body, so the texture's keys sit alongside the
        // parent's keys in the same bundle.
        StrokeDrawable.toBundle(msg.body);
        return msg;
    }

    @Override public void fromActionMessage(ActionMessage msg)
    {
        super.fromActionMessage(msg);
        // Loads into the existing texture object rather than creating a new one.
        StrokeDrawable.fromBundle(msg.body);
    }

    @Override
    public void ApplyUserSettings() {

    }
}
