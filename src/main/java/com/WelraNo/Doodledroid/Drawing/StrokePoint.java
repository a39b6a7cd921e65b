/*
 * A mutable sample along a stroke, holding position, direction, raw pressure, timestamp, start/end
 * flags, and radius, alpha and density. Copy and the SetMidP methods overwrite this instance in
 * place, while the static MidP methods build new points. Interpolation is linear in t, where t=0
 * gives pt1. Only position, time, raw pressure and the flags travel through ActionMessage.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

public class StrokePoint implements IActionMessageProvider {
	public Vector2d Point;
	public Vector2d Direction;
	public float density;
	public float radius;
	public float alpha;
	public long time = 0;
	public boolean end = false;
	public boolean start = false;
	/**
	 * Capped at 1 only by the full constructor; fromActionMessage and the interpolation methods
	 * store values unclamped.
	 */
	private float rawPressure = 0;
	public boolean isSynchronized = false;
	public boolean isPen = false;
	
	public StrokePoint(){
		this.Point = new Vector2d();
		this.Direction = new Vector2d();
	}
	/**
	 * The given vector is stored by reference rather than copied.
	 */
	public StrokePoint(Vector2d point, float pressure, long time, boolean start, boolean end, boolean isPen){
		this.Point = point;
		this.Direction = new Vector2d();
		this.rawPressure = Math.min(1.0f, pressure);
		this.time = time;
		this.start = start;
		this.end = end;
		this.isPen = isPen;
	}
	
	/**
	 * Vectors are copied into the existing objects; isSynchronized is the one field left
	 * untouched.
	 */
	public StrokePoint Copy(StrokePoint pt){
		this.Point.Copy(pt.Point);
		this.Direction.Copy(pt.Direction);
		this.rawPressure = pt.rawPressure;
		this.time = pt.time;
		this.radius = pt.radius;
		this.alpha = pt.alpha;
		this.density = pt.density;
		this.start = pt.start;
		this.end = pt.end;
		this.isPen = pt.isPen;
		return this;
	}
	
	
	
	/**
	 * Time uses long division, so times 100 and 105 give 102. The other fields are plain averages.
	 */
	public StrokePoint SetMidP(StrokePoint pt1, StrokePoint pt2){
		this.Point.Copy(pt1.Point).MidPoint(pt2.Point) ;
		this.rawPressure = ((pt1.rawPressure + pt2.rawPressure) / 2);
		this.time = (pt1.time + ((pt2.time - pt1.time)/2));
		this.radius = (pt1.radius + ((pt2.radius - pt1.radius) / 2));
		this.alpha = (pt1.alpha + ((pt2.alpha - pt1.alpha)/2));
		this.density = pt1.density + ((pt2.density - pt1.density) / 2); 
		this.start = false;
		this.end = false;
		this.isPen = pt1.isPen;
		return this;
	}
	/**
	 * The new point gets averaged position, pressure and time; radius, alpha, density and
	 * direction stay at their defaults.
	 */
	public static StrokePoint MidP(StrokePoint pt1, StrokePoint pt2){
		return new StrokePoint(
				Vector2d.MidPoint(pt1.Point, pt2.Point),
				((pt1.rawPressure + pt2.rawPressure) / 2),
				(pt1.time + ((pt2.time - pt1.time)/2)),
				false, false, pt1.isPen
		);
	}
	
	/**
	 * Position comes from v1 and v2, not from the points' own vectors. The time cast truncates, so
	 * times 100 and 110 with t=0.25 give 102.
	 */
	public static StrokePoint MidP(StrokePoint pt1, StrokePoint pt2, float t, Vector2d v1, Vector2d v2){
		return new StrokePoint(
				Vector2d.MidPoint(v1, v2, t),
				((pt1.rawPressure + ((pt2.rawPressure - pt1.rawPressure) * t))),
				(pt1.time + (long)((pt2.time - pt1.time) * t)),
				false, false, pt1.isPen
		);
	}
	
	/**
	 * Allocates a temporary vector through the static MidPoint, then copies it into Point.
	 */
	public StrokePoint SetMidP(StrokePoint pt1, StrokePoint pt2, float t){
		this.Point.Copy(Vector2d.MidPoint(pt1.Point, pt2.Point, t)) ;
		this.rawPressure = ((pt1.rawPressure + ((pt2.rawPressure - pt1.rawPressure) * t)));
		this.time = (pt1.time + (long)((pt2.time - pt1.time) * t));
		this.radius =  (pt1.radius + ((pt2.radius - pt1.radius) * t));	// calculate radius of next draw
		this.alpha =  (pt1.alpha + ((pt2.alpha - pt1.alpha) * t));
		this.density =  pt1.density + ((pt2.density - pt1.density) * t);
		this.start = false;
		this.end = false;
		this.isPen = pt1.isPen;
		return this;
	}
	
	/**
	 * Leaves Direction as the normalized vector from this point toward pt2.
	 */
	public void setDirectionTo(Vector2d pt2){
		 this.Direction.Copy(pt2).Subtract(this.Point).Normalize();
	}

	/**
	 * Pen pressure is used as recorded; other input goes through DoodleManager's scaling.
	 */
	public float getScaledPressure() {
		if (this.isPen){
			return this.rawPressure;
		}
		return DoodleManager.getScaledPressure(this.rawPressure);
	}
	@Override
	public ActionMessage toActionMessage() {
		return this.toActionMessage(new ActionMessage());
	}

	/**
	 * Fills a caller-supplied message so it can be reused; the keys must match those read in
	 * fromActionMessage.
	 */
	public ActionMessage toActionMessage(ActionMessage msg) {
		msg.id = ActionMessage.ActionMessageType.StrokePoint;
		msg.body.putLong("time", this.time);
		msg.body.putFloat("point.x", this.Point.GetX());
		msg.body.putFloat("point.y", this.Point.GetY());
		msg.body.putFloat("rawPressure", this.rawPressure);
		msg.body.putBoolean("start", this.start);
		msg.body.putBoolean("end", this.end);
		msg.body.putBoolean("isSynchronized", this.isSynchronized);
		msg.body.putBoolean("isPen",  this.isPen);
		return msg;
	}
	@Override
	public void fromActionMessage(ActionMessage msg) {
		this.Point.SetX(msg.body.getFloat("point.x"));
		this.Point.SetY(msg.body.getFloat("point.y"));
		this.time = msg.body.getLong("time");
		this.rawPressure = msg.body.getFloat("rawPressure");
		this.start = msg.body.getBoolean("start");
		this.end = msg.body.getBoolean("end");
		this.isSynchronized = msg.body.getBoolean("isSynchronized");
		this.isPen = msg.body.getBoolean("isPen");
	}
		
}
