/*
 * Holds a line through two points in slope-intercept form and finds where two lines cross.
 * Vertical lines (equal x) get a slope and intercept of 0 and are handled separately.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities;

import android.graphics.PointF;

public class Line2d {
	
	public PointF Start;
	public PointF End;
	
	public Line2d(PointF start, PointF end)
	{
		Start = start;
		End = end;
		
	}
	
	public boolean getIsVertical()
	{
		return Start.x == End.x;
	}
	
	public float getM()
	{
		if(getIsVertical())
			return 0;
		
		return (End.y - Start.y) / (End.x - Start.x);
	}
	
	public float getB()
	{
		if(getIsVertical())
			return 0;
		
		return Start.y - getM() * Start.x;
	}
	
	public PointF GetIntersection(Line2d otherLine)
	{
		PointF result = new PointF();
		
		if(this.getIsVertical())
		{
			if(otherLine.getIsVertical())
				// Lines are parallel
				return null;
			
			result.x = this.Start.x;
			result.y = otherLine.getM() * result.x + otherLine.getB();
		}
		else
		{
			if(otherLine.getIsVertical())
			{
				result.x = otherLine.Start.x;
				result.y = this.getM() * result.x + this.getB();
			}
			else
			{
				// Check to see if lines are parallel
				if(this.getM() == otherLine.getM())
					return null;
				
				// Solves m1·x + b1 = m2·x + b2. For example, y = 2x + 1 and y = −x + 4 give x = 3
				// / 3 = 1, and then y = 3.
				result.x = (otherLine.getB() - this.getB()) / (this.getM() - otherLine.getM());
				result.y = this.getM() * result.x + this.getB();
			}
		}
		
		return result;
	}
}
