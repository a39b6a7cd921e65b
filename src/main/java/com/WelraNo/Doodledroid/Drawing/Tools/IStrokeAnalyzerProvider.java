/*
 * Lets callers obtain a StrokeAnalyzer from an implementing object.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import com.WelraNo.Doodledroid.Drawing.StrokeAnalyzer;

public interface IStrokeAnalyzerProvider {
	StrokeAnalyzer getStrokeAnalyzer();
}
