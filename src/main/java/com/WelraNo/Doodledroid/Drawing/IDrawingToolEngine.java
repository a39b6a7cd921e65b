/*
 * Contract for a drawing tool engine: setup, per-point drawing through Move, shelve, unshelve and
 * release, feature checks by name, and state saved and restored as action messages.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public interface IDrawingToolEngine {
    void Initialize();
    DrawingToolSettings GetSettings();

    Rect Move(Canvas buffer, Bitmap screenBuffer, final StrokePoint point);

    void Shelve();
    void Unshelve();
    void Release();
    boolean HasFeature(String featureName);

    //State Serialization
    void SetState(ActionMessage msg);
    ActionMessage GetState();
    void ApplySettings();
}
