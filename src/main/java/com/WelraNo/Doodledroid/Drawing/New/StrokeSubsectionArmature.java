package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

//Used in calculating a stroke (draw commands) and mapping to a stroke buffer. 
public class StrokeSubsectionArmature{
	/**
	 * _strokeRect is stamp-sized and moved to each draw spot. _subsectionRect is buffer-sized and
	 * only offset when building the dirty rect.
	 */
	private Rect _strokeRect, _subsectionRect;
	private StrokePoint _prevPt;
	private StrokePoint _midStrokePoint;	
	private Canvas _subsectionCanvas;
	private Bitmap _subsectionBitmap;
	private Vector2d _moveVec;
	private float _spacing, _length;
	private Paint _srcPaint;
	
	private float _currScaleFactor = 1.0f;
	/**
	 * When false, the buffer is cleared before the first stamps of a stroke. A start point resets
	 * it.
	 */
	private boolean _syncedBitmaps = false;
	
	public StrokeSubsectionArmature( Point strokeSize, Point subsectionSize, Bitmap subsectionBitmap) {
		setSize(strokeSize, subsectionSize, subsectionBitmap);
		_midStrokePoint = new StrokePoint();
		_srcPaint = new Paint();
		_srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		_prevPt = new StrokePoint();
	}
	
	
	/**
	 * This recycles the previous buffer bitmap, so the armature owns the bitmap it is given.
	 */
	public void setSize(Point strokesize, Point subsectionSize, Bitmap newBitmap) {
		if(_subsectionBitmap != null && !_subsectionBitmap.isRecycled())
			_subsectionBitmap.recycle();
		_strokeRect = new Rect(0, 0, strokesize.x, strokesize.y);
		_subsectionBitmap = newBitmap;
		_subsectionCanvas = new Canvas(_subsectionBitmap);
		_subsectionRect = new Rect(0, 0, subsectionSize.x, subsectionSize.y);
	}
	
	public Rect move(final StrokeListener listener, final StrokePoint currentPt, float jitter, Bitmap maskImage, Canvas maskCanvas) {
		//if the start flag is set, then do nothing. 
		//just set the previous point to the current point. 
		if(currentPt.start) {
			_prevPt.Copy(currentPt);
			_syncedBitmaps = false;
			return null;
		}
	
		Rect updateRect = new Rect();
		//update our current size based on the matrix
		updateScaleFactor(listener, maskCanvas);
		// Stamp spacing is half the stamp width times jitter. For example, a 40 px stamp with
		// jitter 0.5 gives 10 px. Jitter must be above zero for the loop below to advance over a
		// nonzero move.
		float increment = (_strokeRect.width() / 2f) * jitter; //Set spacing based on width of the stamp
	
		_moveVec = Vector2d.Subtract(currentPt.Point, _prevPt.Point);
		_length = _moveVec.GetLength();
		_moveVec.Normalize().Multiply(increment);
		float currentMove = 0.0f;
		//starting draw point in the canvas and starting stamp offset in the buffer
		Vector2d currentDrawPoint = new Vector2d();
		Vector2d currentBufferOffset = new Vector2d();
		// This must follow the scaling of _moveVec, because its signs pick the buffer corner.
		calcOffsets(_prevPt.Point.GetPoint(), currentDrawPoint, currentBufferOffset);
		if(!_syncedBitmaps) {
			// Clearing to transparent stops stamps from the previous stroke from being committed
			// again.
			_subsectionCanvas.drawColor(0, PorterDuff.Mode.SRC);
			_syncedBitmaps = true;
		}
		
		while(true) {

			//draw initial point offset by half. 
			_strokeRect.offsetTo((int)currentDrawPoint.GetX(), (int)currentDrawPoint.GetY());
			currentMove += increment;

			float percentOfLine = currentMove / _length;
			_midStrokePoint.SetMidP(_prevPt, currentPt, percentOfLine);
			
			//commit the buffer only once the full move has been covered
			if(currentMove >= _length) {
				if(currentPt.end) {
					listener.drawToBuffer(_subsectionBitmap, _strokeRect, currentBufferOffset.GetPointInt(), _midStrokePoint, _moveVec);
				}
				commitBuffer(listener, currentBufferOffset.GetPointInt(), updateRect);

				break;
			} else {
				//TODO: If we buffer commands and let the offsets be calculated first, we can aggregate and draw much faster than this -> i.e. draw all of the stamps at once.  
				listener.drawToBuffer(_subsectionBitmap, _strokeRect, currentBufferOffset.GetPointInt(), _midStrokePoint, _moveVec);
			}
					
			// The draw spot steps along the move vector in canvas space while the buffer offset
			// stays fixed.
			currentDrawPoint.Add(_moveVec);
		}
		
		//finally, set the prev point to this point 
		_prevPt.Copy(currentPt);
		return updateRect;
	}
	
	/**
	 * The whole buffer rectangle, placed at the offset, is merged into the dirty rect.
	 */
	private void commitBuffer(StrokeListener listener, Point offset, Rect dirty) {
		listener.commitBuffer(_subsectionBitmap, offset);
		Rect newUpdate = new Rect(_subsectionRect);
		newUpdate.offsetTo(offset.x, offset.y);
		dirty.union(newUpdate);
	}
	
	/**
	 * Only the x scale is read, and the listener is told only when it changes. Because the start
	 * value is 1.0, an initial scale of 1 never notifies.
	 */
	private void updateScaleFactor(final StrokeListener listener, Canvas maskCanvas) {
		//check the scale and notify the listener if it changed
		float[] matrixValues = new float[9];
		maskCanvas.getMatrix().getValues(matrixValues);
		float newScale = matrixValues[Matrix.MSCALE_X];
		if(newScale != _currScaleFactor) {
			listener.onScaleChanged(newScale);
			_currScaleFactor = newScale;
		}
	}


	/**
	 * Example with origin (100,100), a 20 px stamp and a 200x200 buffer: cds is 90,90 to -90,-90,
	 * and bfr is 0,0 to 180,180. Moving right and down gives buffer (0,0) and draw (90,90). A zero
	 * component counts as moving right or down.
	 */
	private void calcOffsets(PointF origin, Vector2d currentDrawPoint, Vector2d currentBufferOffset) {
		//currentDrawPoint will hold the spot we are drawing in the canvas
		//currentBufferOffset holds the stamp offset location in the subsection bitmap
		//origin is the location where the stroke originates from, based on moving negative in
		//each direction equal to half of the stamp sprite, and half of the buffer bitmap

		//_moveVec is a vector of spacing
		float moveX = _moveVec.GetX();
		float moveY = _moveVec.GetY();
		int halfStampWidth = _strokeRect.width() / 2;

		//calculate mins/maxes
		RectF cds = new RectF(origin.x - halfStampWidth, origin.y - halfStampWidth, //min x, y
							  origin.x - _subsectionRect.width() + halfStampWidth, origin.y - _subsectionRect.height() + halfStampWidth); //max x, y
		RectF bfr = new RectF(0, 0, _subsectionRect.width() - _strokeRect.width(), _subsectionRect.height() - _strokeRect.height()); //min x, y, max x,y

		//if width is decreasing, put stamp right	else left
		//if height is decreasing, put stamp bottom	else top
		if(moveX >= 0 && moveY >= 0) {
			currentBufferOffset.Set(bfr.left, bfr.top);
			currentDrawPoint.Set(cds.left, cds.top);
		} else if(moveX >= 0 && moveY < 0) {
			currentBufferOffset.Set(bfr.left, bfr.bottom);
			currentDrawPoint.Set(cds.left, cds.bottom);
		} else if(moveX < 0 && moveY >= 0) {
			currentBufferOffset.Set(bfr.right, bfr.top);
			currentDrawPoint.Set(cds.right, cds.top);
		} else {
			currentBufferOffset.Set(bfr.right, bfr.bottom);
			currentDrawPoint.Set(cds.right, cds.bottom);
		}
	}
	
	public interface StrokeListener {
		void drawToBuffer(Bitmap buffer, Rect drawSpot, Point bufferOffset, StrokePoint midPoint, Vector2d drawVector);
		void commitBuffer(Bitmap buffer, Point bufferOffset);
		void onScaleChanged(float newScale);
	}
}
