/*
 * Pairs one saved set of tool settings with its preview icon and with a hash read from those
 * settings when the object is built.
 */
package com.WelraNo.Doodledroid.Drawing.Favorites;

import android.graphics.Bitmap;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class Favorite {

	private int hashCode;
	private Bitmap icon;
	private ActionMessage settings;

	public Favorite(ActionMessage newSettings)
	{
		this.setSettings(newSettings);
		// The hash is captured once here, and a later setSettings leaves it unchanged.
		this.hashCode = newSettings.GetHashCode();
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap newIcon) {
		this.icon = newIcon;
	}

	public ActionMessage getSettings() {
		return settings;
	}

	public void setSettings(ActionMessage settings) {
		this.settings = settings;
	}

	public int GetHashCode() {
		return hashCode;
	}
}
