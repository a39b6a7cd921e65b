/*
 * Contract for the object that owns the drawing canvas and its action history: sizing, applying
 * action messages, access to the active tool engine and the drawing bundle, bitmap loading,
 * persisting the dirty flag through SharedPreferences, and release.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public interface ActionHistoryManagerInterface {

    void setSize(int w, int h);

    boolean getIsDirty();

    void setIsDirty(boolean value);

    Rect getInvalidationRect();

    CanvasBundle getDrawingBundle();

    void DoAction(ActionMessage action);

    IDrawingToolEngine GetActiveDrawingTool(Boolean commitSettings);

    void loadBitmap(Bitmap bmp);

    void save(SharedPreferences.Editor editor);

    void load(SharedPreferences settings);

    void release();
}
