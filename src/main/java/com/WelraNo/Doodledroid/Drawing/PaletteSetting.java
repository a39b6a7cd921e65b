/*
 * Holds one palette entry, a color plus the selector position, saturation position and color tab
 * index behind it, and stores it in SharedPreferences by turning it into an ActionMessage and
 * back. save and load both go through that message form with the id as the key. They match only
 * while toActionMessage and fromActionMessage write and read the same five keys.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

/**
 * Color palette setting
 */
public class PaletteSetting implements IActionMessageProvider {

    /**
     * save and load use this as the preference key, so two palette settings with the same id
     * overwrite each other's stored values.
     */
    public int id;

    public int Color;

    public Point SelectorPosition;

    public int SaturationPosition = -1;

    public int ColorTabIndex;

    public PaletteSetting(int id, int color, Point selectorPosition, int saturationPosition, int colorTabIndex) {

        this.id = id;
        this.Color = color;
        this.SelectorPosition = selectorPosition;
        this.SaturationPosition = saturationPosition;
        this.ColorTabIndex = colorTabIndex;
    }

    public void save(SharedPreferences.Editor e) {

        ActionMessage m = toActionMessage();

        m.WriteToEditor(e, String.valueOf(id));
    }

    public void load(SharedPreferences p) {

        ActionMessage m = ActionMessage.ReadFromSharedPreferences(p, String.valueOf(id));

        fromActionMessage(m);
    }

    @Override
    public ActionMessage toActionMessage() {

        ActionMessage m = new ActionMessage();

        m.body.putInt("Color", this.Color);
        m.body.putInt("PositionX", this.SelectorPosition.x);
        m.body.putInt("PositionY", this.SelectorPosition.y);
        m.body.putInt("SatPosition", this.SaturationPosition);
        m.body.putInt("ColorTabIndex", this.ColorTabIndex);

        return m;
    }

    @Override
    public void fromActionMessage(ActionMessage m) {

        this.Color = m.body.getInt("Color");
        // Writes into the existing SelectorPosition instead of replacing it, so SelectorPosition
        // must be non-null before loading, and anyone holding that Point sees the new coordinates.
        this.SelectorPosition.x = m.body.getInt("PositionX");
        this.SelectorPosition.y = m.body.getInt("PositionY");
        this.SaturationPosition = m.body.getInt("SatPosition");
        this.ColorTabIndex = m.body.getInt("ColorTabIndex");
    }
}
