/*
 * Holds the tunable parameters of a bristle-style brush: width in dips, alpha, color, and factors
 * that let pressure, speed and stroke position scale width, transparency and density. TipWidth is
 * derived from BaseWidth by setBaseWidth, so TipPercentOfBase has to be set before the width is.
 * Settings move between instances through toActionMessage and fromActionMessage, which write and
 * read the same keys on the message body. When reading, a missing key falls back to the field's
 * current value.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public abstract class BristleBrushSettings extends DrawingToolSettings implements DrawingToolSettings.ISize, DrawingToolSettings.IAlpha{

	public int BaseWidth;
	public int TipWidth;
	/**
	 * Stored as given; setAlpha does no clamping.
	 */
	public float TipPercentOfBase;
	public int Alpha;
	
	/**
	 * Transparency factors are blend weights: 0 leaves alpha untouched and 1 lets the pressure or
	 * speed fade act fully, as BristleBuffer.getAlpha combines them.
	 */
	public float PressureTransparencyFactor;
	public float SpeedTransparencyFactor;
	
	/*
	 * If set to true and the user changes direction, the stroke should end.
	 */
	public boolean BreakOnChangeOfDirection = true;

	/**
	 * Width factors, each applied as 1 - f + fade * f in BristleBuffer.getBrushRadius, so a factor
	 * of 0 removes that influence.
	 */
	public float PressureWidthFactor;
	public float PositionWidthFactor;
	public float SpeedWidthFactor;
	
	/**
	 * Density factors, blended the same way in BristleBuffer.getDensity.
	 */
	public float PressureDensityFactor;
	public float PositionDensityFactor;
	public float SpeedDensityFactor;
	
	/**
	 * ARGB color int; the full constructor starts it as opaque black.
	 */
	public int Color;
	
	public BristleBrushSettings() { }
	public BristleBrushSettings(
			int toolIndex,
			int unused,
			int baseWidth,
			int alpha,
			float pressureTransparencyFactor,
			float speedTransparencyFactor,
			float pressureWidthFactor,
			float positionWidthFactor,
			float speedWidthFactor,
			float tipPercentOfBase
			) {
		// Passes 0 for all three density factors, so getDensity returns 1 for brushes built this
		// way.
		this(toolIndex, unused, baseWidth, alpha, pressureTransparencyFactor, speedTransparencyFactor, pressureWidthFactor, positionWidthFactor, speedWidthFactor, tipPercentOfBase, 0, 0, 0);
	}
	public BristleBrushSettings(
			int toolIndex,
			int unused,
			int baseWidth,
			int alpha,
			float pressureTransparencyFactor,
			float speedTransparencyFactor,
			float pressureWidthFactor,
			float positionWidthFactor,
			float speedWidthFactor,
			float tipPercentOfBase,
			float speedDensityFactor,
			float pressureDensityFactor,
			float positionDensityFactor
			) {
		super(toolIndex, DrawMode.DRAW_MODE_BRUSH, true, true, true, false);
		
		this.Alpha = alpha;

		this.PressureTransparencyFactor = pressureTransparencyFactor;
		this.SpeedTransparencyFactor = speedTransparencyFactor;
		
		this.PressureWidthFactor = pressureWidthFactor;
		this.PositionWidthFactor = positionWidthFactor;
		this.SpeedWidthFactor = speedWidthFactor;

		this.PressureDensityFactor = pressureDensityFactor;
		this.PositionDensityFactor = positionDensityFactor;
		this.SpeedDensityFactor = speedDensityFactor;

		this.TipPercentOfBase = tipPercentOfBase;
		this.Color = 0xFF000000;

		// Must come after TipPercentOfBase is assigned, since setBaseWidth computes TipWidth from
		// it.
		setBaseWidth(baseWidth);
	}

	public void setBaseWidth(int baseWidth) {
		BaseWidth = baseWidth;
		// The cast truncates toward zero: BaseWidth 20 with TipPercentOfBase 0.25 gives TipWidth
		// 5, and with 0.33 gives 6 (6.6 truncated).
		TipWidth = (int) (BaseWidth * TipPercentOfBase);
	}
	
	public void setAlpha(int alpha) {
		Alpha = alpha;
	}
	public int getAlpha() { return Alpha; }
	
	/**
	 * Converted from dips to pixels on each call; BristleBuffer uses these as the upper and lower
	 * bounds of the brush radius.
	 */
	public double getMaxWidthPx() { return DoodleManager.dipToPx(BaseWidth); }
	public double getMinWidthPx() { return DoodleManager.dipToPx(TipWidth); }
	
	@Override
	public void setSize(int size) {
		// Goes through setBaseWidth so that TipWidth stays in proportion to the new size.
		setBaseWidth(size);
	}

	@Override
	public int getSize() {
		return BaseWidth;
	}
	
	public ActionMessage toActionMessage() {
		// Starts from the base class's message and adds every brush field; the keys must match the
		// ones read in fromActionMessage.
		ActionMessage message = super._toActionMessage();
		message.body.putFloat("tipPercentOfBase", TipPercentOfBase);
		message.body.putInt("BaseWidth", BaseWidth);
		message.body.putInt("TipWidth", TipWidth);
		message.body.putInt("Alpha", Alpha);
		message.body.putFloat("PressureTransparencyFactor", PressureTransparencyFactor);
		message.body.putFloat("SpeedTransparencyFactor", SpeedTransparencyFactor);
		message.body.putFloat("PressureWidthFactor", PressureWidthFactor);
		message.body.putFloat("PositionWidthFactor", PositionWidthFactor);
		message.body.putFloat("SpeedDensityFactor", SpeedDensityFactor);
		message.body.putFloat("PressureDensityFactor", PressureDensityFactor);
		message.body.putFloat("PositionDensityFactor", PositionDensityFactor);
		
		message.body.putFloat("SpeedWidthFactor", SpeedWidthFactor);
		message.body.putBoolean("BreakOnChangeOfDirection", BreakOnChangeOfDirection);
		
		message.body.putInt("Color", Color);
		return message;
	}
	
	public void fromActionMessage(ActionMessage message) {
		super._fromActionMessage(message);
		// Each read defaults to the current value, so a message without a key leaves that field
		// unchanged.
		this.TipPercentOfBase = message.body.getFloat("tipPercentOfBase", TipPercentOfBase);
		this.BaseWidth = message.body.getInt("BaseWidth", BaseWidth);
		// TipWidth is taken from the message as sent, not recomputed from TipPercentOfBase and
		// BaseWidth.
		this.TipWidth = message.body.getInt("TipWidth", TipWidth);
		this.Alpha = message.body.getInt("Alpha", Alpha);
		this.PressureTransparencyFactor = message.body.getFloat("PressureTransparencyFactor", PressureTransparencyFactor);
		this.SpeedTransparencyFactor = message.body.getFloat("SpeedTransparencyFactor", SpeedTransparencyFactor);
		this.PressureWidthFactor = message.body.getFloat("PressureWidthFactor", PressureWidthFactor);
		this.PositionWidthFactor = message.body.getFloat("PositionWidthFactor", PositionWidthFactor);
		this.SpeedWidthFactor = message.body.getFloat("SpeedWidthFactor", SpeedWidthFactor);
		this.SpeedDensityFactor = message.body.getFloat("SpeedDensityFactor", SpeedDensityFactor);
		this.PressureDensityFactor = message.body.getFloat("PressureDensityFactor", PressureDensityFactor);
		this.PositionDensityFactor = message.body.getFloat("PositionDensityFactor", PositionDensityFactor);
		this.BreakOnChangeOfDirection = message.body.getBoolean("BreakOnChangeOfDirection", BreakOnChangeOfDirection);
		this.Color = message.body.getInt("Color", Color);
	}
	
	/**
	 * Returns null; no icon is supplied at this level.
	 */
	public Drawable getMenuIcon() { return null; }
}
