/*
 * Holds the color picker's state (color, selector position, saturation position and tab index) and
 * persists it through an ActionMessage, so the same key set serves both messaging and
 * SharedPreferences storage. save and load both turn the id into a string key, so two settings
 * with the same id share one stored entry. toActionMessage and fromActionMessage must use
 * identical keys.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

/**
 * Settings for the color picker
 *
 */
public class ColorSetting implements IActionMessageProvider {
	public int Color;
	/**
	 * fromActionMessage writes into this Point's x and y rather than replacing it, so it must be
	 * non-null before load is called.
	 */
	public Point SelectorPosition;
	public int SaturationPosition = -1;
	public int ColorTabIndex;
	public int id;

	/**
	 * Default Constructor
	 * 
	 * @param id
	 *            Preference ID
	 * @param color
	 * @param point
	 * @param saturation
	 * @param colorIndex
	 */
	public ColorSetting(int id, int color, Point point, int saturation,
			int colorIndex) {
		this.id = id;
		this.Color = color;
		this.SelectorPosition = point;
		SaturationPosition = saturation;
		ColorTabIndex = colorIndex;
	}

	/**
	 * Save to preferences
	 * 
	 * @param editor
	 */
	public void save(SharedPreferences.Editor editor) {
		ActionMessage msg = toActionMessage();
		msg.WriteToEditor(editor, String.valueOf(id));
	}

	/**
	 * Load settings from preferences
	 * 
	 * @param prefs
	 */
	public void load(SharedPreferences prefs) {
		ActionMessage msg = ActionMessage.ReadFromSharedPreferences(prefs, String.valueOf(id));
		fromActionMessage(msg);
	}

	@Override
	public ActionMessage toActionMessage() {
		ActionMessage msg = new ActionMessage();
		msg.body.putInt("Color", Color);
		// The Point is flattened into two int entries, read back by the matching keys in
		// fromActionMessage.
		msg.body.putInt("PositionX", SelectorPosition.x);
		msg.body.putInt("PositionY", SelectorPosition.y);
		msg.body.putInt("SatPosition", SaturationPosition);
		msg.body.putInt("ColorTabIndex", ColorTabIndex);

		return msg;
	}

	@Override
	public void fromActionMessage(ActionMessage actionMessage) {
		Color = actionMessage.body.getInt("Color");
		SelectorPosition.x = actionMessage.body.getInt("PositionX");
		SelectorPosition.y = actionMessage.body.getInt("PositionY");
		SaturationPosition = actionMessage.body.getInt("SatPosition");
		ColorTabIndex = actionMessage.body.getInt("ColorTabIndex");
	}
}
