/*
 * Feature name strings that engines are checked against through HasFeature.
 */
package com.WelraNo.Doodledroid.Drawing;

public class DrawingToolEngineFeatures {
    public static final String BUFFER = "BUFFER";
    public static final String BUFFER_ALPHA = "BUFFER_ALPHA";
}
