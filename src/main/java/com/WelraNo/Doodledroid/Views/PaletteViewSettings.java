/*
 * Holds one palette mode's colour, selector position, saturation progress and tab index, and
 * converts them to and from a pipe-separated string such as "-1|10|20|127|1".
 */
package com.WelraNo.Doodledroid.Views;

public class PaletteViewSettings {
	public int Color;
	public int SelectionX;
	public int SelectionY;
	public int SaturationProgress;
	public int TabSelection;

	public PaletteViewSettings(String value) {
		String[] parts = value.split("\\|");
		Color = Integer.parseInt(parts[0]);
		SelectionX = Integer.parseInt(parts[1]);
		SelectionY = Integer.parseInt(parts[2]);
		SaturationProgress = Integer.parseInt(parts[3]);
		// A string with only four fields loads with tab 0.
		if (parts.length > 4)
			TabSelection = Integer.parseInt(parts[4]);
		else
			TabSelection = 0;
	}

	public PaletteViewSettings(int color, int selectionX, int selectionY, int saturationProgress, int tabSelection) {
		Color = color;
		SelectionX = selectionX;
		SelectionY = selectionY;
		SaturationProgress = saturationProgress;
		TabSelection = tabSelection;
	}

	public String Serialize() {
		return "" + Color + "|" + SelectionX + "|" + SelectionY
				+ "|" + SaturationProgress + "|" + TabSelection;
	}
}
