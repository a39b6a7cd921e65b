package com.WelraNo.Doodledroid.Views;

/**
 * This class defines the interface for a CustomView that allows the user to select a color from
 * a range.
 */
public interface IPaletteView
{
    /**
     * Gets the currently selected color
     * @return The selected color
     */
    int getSelectedColor();

    /**
     * Sets the initially selected color to the value provided
     * @param color The color to set
     */
    void setSelectedColor(int color);
}
