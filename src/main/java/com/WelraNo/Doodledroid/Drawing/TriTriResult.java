/*
 * Collects up to ten distinct integer points and orders them by angle around the centre of their
 * bounding box. reset clears only the count, keeping the preallocated Point objects that addPoint
 * copies coordinates into. untanglePoints marks unused slots with -1000 and sorts all ten slots,
 * using this object as comparator; compare reads the shared center field.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Comparator;

public class TriTriResult implements Comparator<Point> {
	
	/**
	 * Fixed at ten slots, and addPoint does no bounds check, so an eleventh distinct point indexes
	 * past the end.
	 */
	private Point[] points = new Point[10];
	private int pointCount;

	Point center = new Point(0,0);
	
	public TriTriResult(){
		for (int i = 0; i < this.points.length; ++i) {
		    this.points[i] = new Point(0, 0);
		}
	}
	
	public void reset(){
		this.pointCount = 0;
	}
	
	/**
	 * Returns 1 when the point is stored and 0 when it matches a stored point. Coordinates are
	 * copied, so pt is not retained.
	 */
	public int addPoint(Point pt){
		for (int i = 0; i < this.pointCount; i++){
			if (this.points[i].equals(pt.x,pt.y)){
				// eliminates dups
				return 0;
			}
		}
		this.points[this.pointCount].x = pt.x;
		this.points[this.pointCount].y = pt.y;
		this.pointCount++;
		return 1;
	}
	public Point[] getPoints(){
		return this.points;
	}
	public int getPointCount(){
		return this.pointCount;
	}
	public void untanglePoints(){
		// now that intersection points are entered,
		// we need to find the geometric center
		// then sort them by angle around it
		Rect b = this.getBoundingBox();
		// The centre is truncated to an int, so left 0 and right 5 give 2.
		this.center.x = (int)(b.left + ((b.right - b.left)/2.0));
		this.center.y = (int)(b.top + ((b.bottom - b.top)/2.0));
		
		// blank out the ones we're not using
		for (int i = this.pointCount; i < this.points.length; i++){
			// isNullPoint tests only x against this -1000 marker.
			this.points[i].x = -1000;
			this.points[i].y = -1000;
		}
		
		// compare returns b-a, which gives descending angle order, so marked slots (angle -1000)
		// sort last and the real points fill the first pointCount entries. The int cast makes
		// angles less than a degree apart compare equal, as 45.7 and 45.2 do.
		Arrays.sort(this.points, this);
	}
	private Rect getBoundingBox(){
		// The box is seeded from points[0], so with a count of zero it is just that slot's
		// leftover coordinates.
		Rect r = new Rect(this.points[0].x, this.points[0].y, this.points[0].x, this.points[0].y);
        for (int i = 0; i < this.pointCount; i++){
        	r.top = Math.min(this.points[i].y, r.top);
        	r.bottom = Math.max(this.points[i].y, r.bottom);
        	r.left = Math.min(this.points[i].x, r.left);
			r.right = Math.max(this.points[i].x, r.right);
        }
        return r;
	}
	@Override
	public int compare(Point p0, Point p1) {
		double a = -1000, b = -1000;
		
		if (!this.isNullPoint(p0))
		{
		    // atan2 gives degrees in (-180,180], and adding 360 to negative values maps them to
		    // [0,360); a point down-left in screen terms, at -135, becomes 225.
		    a=Math.atan2(p0.y-this.center.y,p0.x-this.center.x)/(Math.PI/180);
		    if (a < 0)
		    { 
		        a=360+a;
		    }
		}	    

		if (!this.isNullPoint(p1))
		{		
			b=Math.atan2(p1.y-this.center.y, p1.x-this.center.x)/(Math.PI/180);
		    if (b < 0)
		    { 
		        b=360+b;
		    }
		}
		
	    return (int)(b-a);
	}
	private boolean isNullPoint(Point p){
		return p.x==-1000;
	}
	
	
	
}
