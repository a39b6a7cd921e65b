/*
 * Lists the five blend choices with their icons and maps a chosen id to the Porter-Duff transfer
 * mode used for painting.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.WelraNo.Doodledroid.R;

public class BlendSettings extends ListSetting<BlendSetting> {

	/**
	 * Ids start at 1, so 0 is not a blend id and falls to the default case in GetXferMode.
	 */
	public static final int BLEND_DEFAULT = 1;
	public static final int BLEND_DARKEN = 2;
	public static final int BLEND_LIGHTEN = 3;
	public static final int BLEND_MULTIPLY = 4;
	public static final int BLEND_XOR = 5;
	
	/**
	 * Starts from SRC_OVER, so BLEND_DEFAULT and any unknown id, such as 0 or 9, give ordinary
	 * source-over compositing. Each other id swaps in its matching Porter-Duff mode.
	 */
	public static Xfermode GetXferMode(int settingId)
    {
        Xfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

        switch(settingId)
        {
            case BlendSettings.BLEND_DEFAULT:
                break;
            case BlendSettings.BLEND_DARKEN:
                xferMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
                break;
            case BlendSettings.BLEND_LIGHTEN:
                xferMode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
                break;
            case BlendSettings.BLEND_MULTIPLY:
                xferMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                break;
            case BlendSettings.BLEND_XOR:
                xferMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
                break;
            default:
                break;
        }

        return xferMode;
    }

	public BlendSettings(){

		// Entries are added in id order, 1 through 5, into the list inherited from ListSetting.
		this._settings.add(new BlendSetting(BLEND_DEFAULT,  R.drawable.blend_default));
		this._settings.add(new BlendSetting(BLEND_DARKEN,   R.drawable.blend_darken));
		this._settings.add(new BlendSetting(BLEND_LIGHTEN,  R.drawable.blend_lighten));
		this._settings.add(new BlendSetting(BLEND_MULTIPLY, R.drawable.blend_multiply));
		this._settings.add(new BlendSetting(BLEND_XOR,      R.drawable.blend_xor));
	}
}
