/*
 * Contract for rendering a preview icon bitmap from an ActionMessage.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.Bitmap;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public interface IPreviewGenerator
{
	Bitmap generatePreviewIcon(ActionMessage message);
}
