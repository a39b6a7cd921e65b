/*
 * Turns a stream of stroke points into per-segment motion figures: pixel length, elapsed seconds,
 * length divided by dpi, rate, and smoothed speed and pressure multipliers. A point flagged start
 * resets the counter and the baseline point. Each later point is measured against the previous
 * one, which is kept by copy. Results are left in public fields for the caller to read after each
 * analyze call.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

public class StrokeAnalyzer {
	
	public float length;
	public float timeDiff;
	public float dist;
	public Vector2d moveVec;
	public Vector2d lastMoveVec;
	public float rate;
	public float speedMultiplier;
	public float pressureMultiplier;
	public float maxPressureMultiplier;
	public StrokePoint currPoint;
	public StrokePoint lastPoint;
	public boolean isPen = false;
	public float dpi;

	public boolean changeOfDirection;
	
	private int count = 0;
	public float lastSpeedMultiplier;
	public float lastPressureMultiplier;
	public float lastRate;

	
	/**
	 * dpi is read once here, and lastPoint is a separate instance so that analyze can copy into
	 * it.
	 */
	public StrokeAnalyzer(Context context){
		this.moveVec = new Vector2d(0,0);
		this.lastMoveVec = new Vector2d(0,0);
		this.dpi = DoodleManager.getDPI(context);
		this.lastPoint = new StrokePoint();
		
	}
	@Override
	public String toString(){
		return "len:"+this.length + "timeDiff:"+this.timeDiff  + "dist:"+this.dist + "rate:"+this.rate + "speedMult:"+this.speedMultiplier + "pressureMult:"+this.pressureMultiplier;
	}
	
	public void analyze(StrokePoint pt){
		this.count++;
		if (pt.start){
			this.isPen = pt.isPen;
			// The running maximum pressure restarts at the start point's pressure.
			this.maxPressureMultiplier = pt.getScaledPressure();
			this.lastPoint.Copy(pt);
			this.count = 0;
			return;
		}
		
		this.currPoint = pt;
		
		this.moveVec.Copy(pt.Point).Subtract(this.lastPoint.Point);
		// The sum of two unit vectors is shorter than sqrt(2) exactly when they are more than 90
		// degrees apart. count>1 ensures lastMoveVec comes from an earlier segment of this stroke,
		// and end points never count.
		this.changeOfDirection = ( (count>1) && (!pt.end) && ((lastMoveVec.clone().Normalize().Add(moveVec.clone().Normalize()).GetLength()) < Math.sqrt(2)));
		this.length = this.moveVec.GetLength();
		// Times are divided by 1000, and the clamp to 0.0001 keeps equal or backward timestamps
		// from dividing by zero in rate.
		this.timeDiff = Math.max(((float)(pt.time - this.lastPoint.time))/1000.0f, .0001f);
		this.dist = this.length / this.dpi;
		this.rate = this.dist / this.timeDiff;

		this.pressureMultiplier = pt.getScaledPressure();
		this.maxPressureMultiplier = Math.max(this.maxPressureMultiplier, this.pressureMultiplier);
		
		// The first segment after start uses raw values; from the second segment on, rate and
		// pressure are averaged with the previous segment's.
		if (this.count > 1){
			this.rate = (this.rate + this.lastRate) / 2.0f;
			this.pressureMultiplier = (this.pressureMultiplier + this.lastPressureMultiplier) / 2.0f;
		}
		
		// The multiplier saturates at 1 once rate reaches 24, so a rate of 12 gives 0.5. It is
		// then averaged again with the previous multiplier.
		this.speedMultiplier = (Math.min(1.0f, this.rate/24.0f));
		if (this.count > 1){
			this.speedMultiplier = (this.speedMultiplier + this.lastSpeedMultiplier) / 2.0f;
		}
		this.lastSpeedMultiplier = this.speedMultiplier;
		this.lastPressureMultiplier = this.pressureMultiplier;
		this.lastRate = this.rate;
		
		// Copying, not storing the reference, means later changes to pt don't move the baseline.
		this.lastPoint.Copy(pt);
		this.lastMoveVec.Copy(this.moveVec);
		
	}
}
