/*
 * Turns a stream of stroke points into evenly spaced stamp positions along quadratic Bezier
 * segments and hands each one to a pointPlotter callback. addPoint keeps a sliding window of A, B
 * and C: B is the previous raw point, used as control, and C is the midpoint to the new point, or
 * the point itself at the stroke's end. It then calls traverse to walk that segment. traverse
 * steps t, pulls each candidate back until it sits one spacing from the last stamp, and carries
 * that stamp over in _startPoint so spacing continues across segments. The first stamp of a stroke
 * is held back and emitted with the second stamp's rotation.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.Canvas;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

public class curveOmatic {
	/**
	 * Receives each stamp position with its computed alpha and the rotation of travel toward it.
	 */
	public interface pointPlotter{ public void plotPoint(StrokePoint point, float alpha, float rotation); }
	
	private float _spacingValue;
	
	/**
	 * First stamp of a stroke, held until the next plotPoint call so it can go out with a
	 * rotation; null once emitted.
	 */
	private StrokePoint _startPlotPoint;
	private float _startPlotPointAlpha;
	
	private int _pointCount = 0;
	/**
	 * Last stamp plotted by the previous traverse; when set, the next segment starts from it
	 * instead of from A.
	 */
	private StrokePoint _startPoint = null;
	private StrokePoint _a = new StrokePoint();
	private StrokePoint _b = new StrokePoint();
	private StrokePoint _c = new StrokePoint();
	private StrokePoint _lastPoint = new StrokePoint();
	
	/**
	 * Scratch points for getPoint; the point it returns is _abbc itself, overwritten on every
	 * call.
	 */
	private StrokePoint _ab = new StrokePoint(); 		
	private StrokePoint _bc = new StrokePoint(); 		
	private StrokePoint _abbc = new StrokePoint();
		
	private StampTexture.SpacingMode _spacingMode  = StampTexture.SpacingMode.Pixel;
	
	private pointPlotter _plotter;
	private Canvas _canvas;
	
	private float _sizeSettingPx;
	private float _maxSizePx;
	
	// Below this distance between the first two points a single point is plotted instead of a curve
	private final int MIN_DISTANCE_FOR_CURVE_PX = DoodleManager.dipToPx(3); 		

	public curveOmatic(StampTexture.SpacingMode mode, float spacingValue, pointPlotter plotter, Canvas canvas, int size){
		_spacingMode = mode;
		_spacingValue = spacingValue;
		_plotter = plotter;
		_canvas = canvas;
		// Largest brush size; calcAlpha in Pixel mode raises alpha as the size setting falls below
		// it.
		_maxSizePx = DoodleManager.dipToPx(50); 
		_sizeSettingPx=size;
	}
	
	public void addPoint(StrokePoint point){
		// A start point resets the window; a start that is also an end is a single tap and is
		// plotted at once.
		if (point.start == true){
			_pointCount = 1;
			_startPoint = null; 
			
			_a.Copy(point);
			_lastPoint.Copy(point);
			
			if (point.end == true)
			{
				plotPoint(point, point.alpha, 0);
			}
			return;
		}
		
		// With the second point and no end, only store it, since a curve needs a following point
		// to place C.
		if (_pointCount == 1){
			_b.Copy(point);
			_pointCount = 2;
			_lastPoint.Copy(point);
			
			if (point.end == false) return;
			
			// if there's not enough distance between the points to bother curving,
			// just plot their midpoint
			float dist = Vector2d.GetLength(_b.Point, _a.Point);
			if (dist <  MIN_DISTANCE_FOR_CURVE_PX){
				_a.SetMidP(_a, _b);
				plotPoint(_a, _a.alpha, 0);
				return;
			}
			
			_c.Copy(point);
			// Putting B at the midpoint of A and C makes this single segment a straight line.
			_b.SetMidP(_a, _b);
			_pointCount = 3;
		} else if (_pointCount > 2){
			_a.Copy(_c);		//move preceding 'BC' down to 'AB'
			_b.Copy(_lastPoint);		//use last point as control for new point
		}
		
		if (point.end == true)
		{
			_c.Copy( point);
		}
		else
		{
			// C at the midpoint lies on the line from B to the next control point, so consecutive
			// segments join without a kink.
			_c.SetMidP(_b, point);
		}
		
		_pointCount++;
		_lastPoint.Copy(point);
		
		traverse();
		
	}
	
	public void traverse(){
		if (_startPoint != null){
			_a.Copy(_startPoint);
		}
		
		// Example: a control path of 40 px with 4 px spacing gives 10 samples, so t advances by
		// 0.1.
		float samples = this.calcSamples();
		StrokePoint lastPlotted = new StrokePoint().Copy(_a);
		float step = 1.0f / samples;
		float t =0;
		float lastT = 0;
		float Lr = _a.radius;
		float Cr = _a.radius;
		StrokePoint cpoint;
		Vector2d lastP = new Vector2d(0,0);
		
		// increment by the step at any given distance...
		while (t < 1.0){
			cpoint = this.getPoint(t);
			
			float dist = Vector2d.GetLength(cpoint.Point,  lastPlotted.Point);
			float spacing = this.calcSpacing(Lr, Cr);
			
			// first point of a new curve
			if (t == 0 && _startPoint == null){ // nowhere to go but forward
				_a.start = true;				
				this.startPlotPoint(_a,  this.calcAlpha(_a));
				lastPlotted.Copy(_a);
			}
			else{
				if (dist > spacing){	
					if (!cpoint.Point.isSamePixel(lastPlotted.Point)){
						int iterations = 0;
						
						// Shrinks the step from lastT by spacing/dist until the stamp is within
						// half a pixel of one spacing; e.g. lastT 0.2, t 0.3, dist 10, spacing 5
						// gives t 0.25.
						while (Math.abs(dist - spacing) > .5){
							// stop once the spacing exceeds the distance
							if (spacing > dist) break;
	
							// move toward target
							float diff = spacing/dist;
							t = lastT + ((t - lastT) * diff);
		
							// check new distance
							cpoint = this.getPoint(t);
							dist = Vector2d.GetLength(cpoint.Point,  lastPlotted.Point);
	
							// update spacing while stepping backwards
							spacing = this.calcSpacing(Lr, cpoint.radius);							
											
							// convergence check...
							if (iterations > 100) break;
						
							iterations++;
						}
	
						// bookmark things
						lastT = t;
						Lr = cpoint.radius;
						
						// Rotation is the angle of travel from the previous stamp to this one.
						float rot = Vector2d.Subtract(cpoint.Point, lastPlotted.Point).GetAngle();
		
						this.plotPoint(cpoint, this.calcAlpha(cpoint), rot);	
	
						// Copied because cpoint is the shared _abbc that the next getPoint
						// overwrites.
						lastPlotted.Copy(cpoint);
						Cr = lastPlotted.radius;			
					}
				}
			}
			
			lastT = t;
			t += step;
		}
		
		// An unfinished stroke keeps its last stamp so the next segment measures spacing from it;
		// the next start point clears it.
		if (!lastPlotted.end)
		{
			_startPoint = new StrokePoint().Copy(lastPlotted);
		}
		
	}
	
	private void startPlotPoint(StrokePoint point, float alpha){
		_startPlotPoint = point;
		_startPlotPointAlpha = alpha;
	}
	
	private void plotPoint(StrokePoint point, float alpha, float rot)
	{
		// A held first stamp goes out first, borrowing this stamp's rotation.
		if (_startPlotPoint != null){
			_plotter.plotPoint(_startPlotPoint, _startPlotPointAlpha, rot);
			_startPlotPoint = null;
		}
		
		_plotter.plotPoint(point, alpha, rot);
	}
	
	//Calculates a point on a Bezier curve using DeCasteljau's Algorithm
	private StrokePoint getPoint(float t){				
        _ab.SetMidP(_a, _b, t);
        _bc.SetMidP(_b, _c, t);    		        
        _abbc.SetMidP(_ab, _bc, t);
        
        return _abbc;
	}
	
	public float calcSpacing(float R1, float R2){
		// Example: spacing value 0.25 with radii 8 and 12 gives 0.25 * 10 = 2.5 px; Pixel mode
		// ignores the radii.
		if (_spacingMode == StampTexture.SpacingMode.PercentOfRadius)
		{
			return _spacingValue * ((R2 + R1) / 2);    
		}
		else
		{
			return DoodleManager.dipToPxF( _spacingValue);    	
		}
	}
	
    public float calcSamples()    
    {
    	// The length of the A-B-C control path is never shorter than the curve, so the sample
    	// count never undercounts.
    	float dist = Vector2d.GetLength(_a.Point, _b.Point) + Vector2d.GetLength(_b.Point,  _c.Point);

    	// use the smaller of the end radii for the samples calc
    	float Rp = Math.min(_a.radius,  _c.radius);
    	
    	// constrain
    	if (Rp <= 0){
    		Rp = Math.max(1, Rp * -1); 
    	}
    	
        float sc = this.calcSpacing(Rp, Rp);
        float s = dist / sc;        

        if (_spacingMode == StampTexture.SpacingMode.PercentOfRadius){
            s *= 2;
        }
        
        return s;
    }
    
    public float calcAlpha(StrokePoint point)
    {
        if (_spacingMode == StampTexture.SpacingMode.PercentOfRadius)
        {
        	// Equal to alpha times the spacing value, e.g. alpha 0.8 at 0.25 gives 0.2.
        	return point.alpha / (1/_spacingValue);
        }
        else
        {
        	// Alpha scales by spacing over the sum of the end radii, then grows as size drops
        	// below the maximum; e.g. alpha 1, radii 4 and 4, spacing 2 px gives 0.25, times 1.5
        	// at half the maximum size, so 0.375, clamped to 0..1.
        	float Rscaled = _a.radius + _c.radius;
    		
         	float alpha = point.alpha / (Rscaled / DoodleManager.dipToPxF(_spacingValue));   	
         	
         	alpha *= ( 1.0f +(_maxSizePx - _sizeSettingPx) / _maxSizePx);
         	
         	return Math.max(0, Math.min(1.0f, alpha)); 
        }
    }
    
}
