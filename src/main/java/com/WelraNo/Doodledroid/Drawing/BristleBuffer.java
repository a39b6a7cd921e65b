/*
 * Simulates a short bristle as a 3x3 grid of points. Row 0 holds the current chain of three
 * points, head first, and rows 1 and 2 hold the two snapshots made by shift. move drags the head
 * by a displacement and pulls each following point along so that sections stay about
 * sectionLengthPx long. getBrushRadius and getDensity measure how bent row 0 is by comparing its
 * head-to-tail chord with its summed section lengths. They combine that bend with pressure and
 * speed from a StrokeAnalyzer, weighted by BristleBrushSettings; getAlpha uses only pressure and
 * speed.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.Tools.BrushState;
import com.WelraNo.Doodledroid.Drawing.Utilities.PressureDetectorState;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Drawing.Utilities.pressureDetector;

public class BristleBuffer {
	private Vector2d[][] bristleBuffer;
	/**
	 * Number of rows; every row has three points, a count that several methods assume directly.
	 */
	private int bufferSize = 3;
	/**
	 * Target spacing between neighbouring points; move leaves a point alone until it is at least
	 * this far from its predecessor.
	 */
	private int sectionLengthPx;
	
	public BristleBuffer(int sectionLengthPx) {
		this.sectionLengthPx = sectionLengthPx;
		initializeBrushBuffer();
	}

	public void fromBrushState(BrushState brushState) {
		int bufferWidth = bristleBuffer[0].length;
		
		// BrushModelPosition is a flat x,y list and i / 2 is the point index, filled row by row.
		// With three columns, i = 7 is point 3, so it sets Y of row 1, column 0. More than 18
		// entries would index past row 2.
		for (int i=0; i<brushState.BrushModelPosition.length; i++) {
			int index = i / 2;
			int bufferY = (int) Math.floor(index / bufferWidth);
			int bufferX = index % bufferWidth;
			Vector2d val = bristleBuffer[bufferY][bufferX];

			if (i % 2 == 0) {
				val.SetX(brushState.BrushModelPosition[i]);
			} else {
				val.SetY(brushState.BrushModelPosition[i]);
			}
		}
	}

	/**
	 * Useful for kicking off a new stroke.
	 */
	public void setAllPointsTo(Vector2d vector) {
		// All nine points take the same coordinates, so the first bend measure of a new stroke
		// sees a collapsed bristle, which getBrushRadius and getDensity treat as bend 0.
		for (int row=0;row<bufferSize;row++) {
			for (int col=0; col<3; col++) {
				bristleBuffer[row][col].Copy(vector);
			}
		}
	}
	
	public void initializeBrushBuffer() {
		bristleBuffer = new Vector2d[bufferSize][];
		for (int row=0;row<bufferSize;row++) {
			bristleBuffer[row] = new Vector2d[3];
			// Starting layout: each row runs leftward from (100, 250) in steps of sectionLengthPx,
			// for example x = 100, 90, 80 for a 10 px section.
			int xOffset = 100;
			for (int col=0; col<3; col++) {
				bristleBuffer[row][col] = new Vector2d(xOffset, 250);
				xOffset-=sectionLengthPx;
			}
		}
	}

	public Vector2d[][] getBuffer() {
		return bristleBuffer;
	}
	
	public Vector2d[] getBristle(final int bristleIndex) {
		// Returns the live row, not a copy.
		return bristleBuffer[bristleIndex];
	}
	
	public Vector2d getVector(final int pointIndex) {
		// Head point of row pointIndex, where row 0 is current and rows 1 and 2 are the earlier
		// snapshots.
		return bristleBuffer[pointIndex][0];
	}

	public void move(final Vector2d toLocation) {
		// toLocation is a displacement added to the head, not an absolute position.
		bristleBuffer[0][0].Add(toLocation);
		// Runs from head to tail so that each point follows its already moved predecessor.
		for (int i=1; i<bristleBuffer[0].length;i++) {
			MoveBristleSection(toLocation, bristleBuffer[0], i);
		}
	}

	public void shift() {
		for (int i=0; i<bristleBuffer[0].length;i++) {
			// Row 1 is copied into row 2 before row 0 overwrites row 1; the reverse order would
			// leave both older rows equal to the current one.
			bristleBuffer[1][i].copyTo(bristleBuffer[2][i]);
			bristleBuffer[0][i].copyTo(bristleBuffer[1][i]);
		}
	}

	private void MoveBristleSection(Vector2d toLocation, Vector2d[] bristle, final int i) {
		final int pi = i - 1;
		final float length = Vector2d.GetLength(bristle[pi], bristle[i]);
		// A point within section length stays put, so small moves bend the bristle instead of
		// dragging it.
		if (length < sectionLengthPx) return;
			
		// Places the point exactly sectionLengthPx from its predecessor, toward the old point
		// nudged 0.01 along the movement direction. Predecessor (0,0), old point (15,0), section
		// 10: the new point is about (10,0).
		Vector2d newPoint = bristle[pi].clone()
				//gets the vector from one point to the other
				.Subtract(
						//add a small fraction of the movement direction
						bristle[pi].clone().Subtract(
						toLocation.clone().Normalize()
							.Multiply(0.01f)
							.Add(bristle[i])
						)
						//then normalize the length
						.Normalize()
				//then scale it to the section length
				.Multiply(sectionLengthPx)
				);
		// Replaces the array element with a new object rather than changing the old point.
		bristle[i] = newPoint;
	}

	public float getAlpha(BristleBrushSettings bristleBrushSettings, StrokeAnalyzer strokeInfo) {
		// Each fade falls back to 1, meaning no fade, when the matching width factor is not
		// positive.
		final float fadeBySpeed = bristleBrushSettings.SpeedWidthFactor > 0 ? 1 - strokeInfo.speedMultiplier : 1;
		final float fadeByPressure = bristleBrushSettings.PressureWidthFactor > 0 ? strokeInfo.pressureMultiplier : 1;

		// Each factor f blends as 1 - f + fade * f. Take Alpha 200, PressureTransparencyFactor
		// 0.5, PressureWidthFactor above 0, pressureMultiplier 0.4 and no speed factor: 200 * 0.7
		// = 140.
		return
			bristleBrushSettings.Alpha *
			(1-bristleBrushSettings.PressureTransparencyFactor + fadeByPressure * bristleBrushSettings.PressureTransparencyFactor)
			* (1-bristleBrushSettings.SpeedTransparencyFactor + fadeBySpeed * bristleBrushSettings.SpeedTransparencyFactor);
	}
	
	public float getBrushRadius(BristleBrushSettings bristleBrushSettings, StrokeAnalyzer strokeInfo, final boolean isEndingStroke) {
		// Speed does not thin the brush at the stroke end, when the speed width factor is not
		// positive, for pen input, or once the pressure detector reports pressure.
		final float fadeBySpeed = (isEndingStroke || !(bristleBrushSettings.SpeedWidthFactor > 0)) || (strokeInfo.isPen || pressureDetector.INSTANCE.getState()==PressureDetectorState.HasPressure) ? 1 : 1 - strokeInfo.speedMultiplier;
		// At the end of a stroke, the highest pressure seen replaces the current pressure.
		final float fadeByPressure = bristleBrushSettings.PressureWidthFactor > 0 ? (isEndingStroke ? strokeInfo.maxPressureMultiplier : strokeInfo.pressureMultiplier) : 1;
		
		float length = Vector2d.Subtract(bristleBuffer[0][0], bristleBuffer[0][1]).GetLength();
		length += Vector2d.Subtract(bristleBuffer[0][1], bristleBuffer[0][2]).GetLength();
		float straightLineLength = Vector2d.Subtract(bristleBuffer[0][0], bristleBuffer[0][2]).GetLength();
		// The bend is 1 minus chord over path. Points (0,0), (10,0), (20,0) give 0, and (0,0),
		// (10,0), (10,10) give 1 - 14.14 / 20 ≈ 0.29. At the stroke end the bend is set to 1.
		float percentOfMaxWidth = isEndingStroke ? 1 : 1 - straightLineLength / length;
		//when all points coincide the division is 0/0, which yields NaN.
		if (Double.isNaN(percentOfMaxWidth)) percentOfMaxWidth = 0;
		
		// Interpolates from min to max width by the product of the three blended factors. With min
		// 5 px, max 20 px, PositionWidthFactor 1, bend 0.29 and the other factors 0, the radius is
		// 5 + 15 * 0.29 ≈ 9.4.
		float brushRadius = (float) bristleBrushSettings.getMinWidthPx()
		+ (((float) bristleBrushSettings.getMaxWidthPx() - (float)bristleBrushSettings.getMinWidthPx())
				* (1 - bristleBrushSettings.PositionWidthFactor + percentOfMaxWidth * bristleBrushSettings.PositionWidthFactor)
				* (1 - bristleBrushSettings.PressureWidthFactor + fadeByPressure * bristleBrushSettings.PressureWidthFactor)
				* (1 - bristleBrushSettings.SpeedWidthFactor + fadeBySpeed * bristleBrushSettings.SpeedWidthFactor)
		);
		
		
		// Keeps the radius at 0.6 or more, even with a zero or negative minimum.
		return Math.max(0.6f, brushRadius);
	}
	
	/**
	 * Calculates the distance between points, as a percentage of the total distance between them.  This is used as a multiplier for the density of the brush.
	 */
	public float getDensity(BristleBrushSettings bristleBrushSettings, StrokeAnalyzer strokeInfo, final boolean isEnd) {
		// Density fades apply only when their own density factor is positive.
		final float fadeBySpeed = bristleBrushSettings.SpeedDensityFactor > 0 ? 1 - strokeInfo.speedMultiplier : 1;
		final float fadeByPressure = bristleBrushSettings.PressureDensityFactor > 0 ? strokeInfo.pressureMultiplier : 1;

		float straightLineLength = Vector2d.Subtract(bristleBuffer[0][0], bristleBuffer[0][2]).GetLength();
		float length = Vector2d.Subtract(bristleBuffer[0][0], bristleBuffer[0][1]).GetLength();
		length += Vector2d.Subtract(bristleBuffer[0][1], bristleBuffer[0][2]).GetLength();
		// The same bend measure as in getBrushRadius, with the same answer when all points coincide.
		float percentOfMaxWidth = isEnd ? 1 : 1 - straightLineLength / length;
		if (Double.isNaN(percentOfMaxWidth)) percentOfMaxWidth = 0;
		
		// A product of three blends, each equal to 1 when its factor is 0; with factors and fades
		// within 0..1 the result also stays within 0..1.
		return
		1f 
		* (1 - bristleBrushSettings.PositionDensityFactor + bristleBrushSettings.PositionDensityFactor * percentOfMaxWidth)
		* (1 - bristleBrushSettings.PressureDensityFactor + bristleBrushSettings.PressureDensityFactor * fadeByPressure)
		* (1 - bristleBrushSettings.SpeedDensityFactor + bristleBrushSettings.SpeedDensityFactor * fadeBySpeed)
		;
	}
	
	@Override public String toString() {
		String retVal = "";
		for (Vector2d[] bristle : bristleBuffer) {
			for (Vector2d p : bristle) {
				// Writes all nine points as truncated x,y pairs, row by row, each followed by '|'.
				retVal += (int)p.GetX() + "," + (int)p.GetY() + "|";
			}
		}
		return retVal;
	}
}
