package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Xfermode;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BristleBuffer;
import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.BrushTexture;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.Geometry;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.QuadBezier;
import com.WelraNo.Doodledroid.Drawing.StrokeAnalyzer;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.R;

// The basic requirements for any brush render engine is that it's a class responsible for rendering the strokes
// drawn to a bitmap, as well as initializing and manipulating the brush settings for the tool.
//
// The settings used to initialize and manipulated the brush come from a BrushSettings object which is a data object
// specific to this type of brush.
public class DynamicWidthTexturedBrush implements IDrawingToolEngine, IBristleBufferProvider {

	// The dot mask (bursh tip mask) and bitmap used to reder the dot at the start
	// and end of a stroke. We pre-render the dot into a bitmap which we cache because
	// it's time consuming to render over and over to the canvas. A dot mask texture is stretched
	// as wide as the brush to apply the real texture to it, which masks out the rounded shape of the brush tip.
	private Bitmap dotBitmap;
	private Bitmap dotMask;
	
	// Paint for debug drawing
	private Paint debugPaint;
	
	// Bitmap used to render the cap at the end of a brush stroke (before it's copied to the main drawing canvas,
	// which is why we need a canvas
	private Bitmap capBitmap;
	private Bitmap capMask;
	private BitmapShader capShader;
	private Canvas capCanvas; 
	private float capStartRatio;
	private float capStartLength;
		
	// The width of the dot/brush tip mask asset (it must be square)
	private int dotWidth;

	// Bitmap representing the actual texture which we apply to the mask
	private Bitmap strokeDrawableBmp;
	private float strokeBitmapWidth;
	private float strokeBitmapHeight;
		
	private Canvas dotCanvas;
	private PorterDuffColorFilter colorFilter;
	private int drawColor; 
	private int width;
	private int height;
	private Context context;
	private int loadedResourceId;
	
	private BristleBuffer bristle;

	// Tool for checking for change of direction in the stroke and getting drawing speed
	private StrokeAnalyzer strokeAnalyzer;
	
	// Paints used for the textured stroke, the cap mask and compositing
	private Paint paint;
	private Paint capPaint;
	private Paint colorOverPaint;
	private Paint srcAtopPaint, srcPaint, dstInPaint, srcInPaint;
	private BrushSettings brushSettings;

	/**
	 * Sized for 22 vertices: renderSubdivisions writes two vertices for each i from 0 to
	 * maxSubdivisions (10), and drawDot uses only 4.
	 */
	private float[] verts = new float[22 * 2];
	private float[] texts = new float[22 * 2];
	private int[] colors = new int[26];

	private float[] verts1 = new float[22 * 2];
	private float[] texts1 = new float[22 * 2];
	private int[] colors1 = new int[26];

	private Vector2d lastLeftSide;
	private Vector2d lastRightSide;
	private Vector2d rightSide;
	private Vector2d leftSide;
	private Vector2d lastLeftPosPt;
	private Vector2d lastRightPosPt;
	private Vector2d firstLeftPosPt;
	private Vector2d firstRightPosPt;
	private Geometry geom;
	private Vector2d leftVec;
	private Vector2d rightVec;
	private Vector2d moveNorm;
	
	/**
	 * -1 marks that no alpha has been taken yet for the stroke; the first segment replaces it.
	 */
	private float lastAlpha = -1;
	
	private float lastRadius;

	private int strokePointCount;
	
	/**
	 * Bounds the vertex count; raising it beyond 10 overruns verts, texts and the colors arrays.
	 */
	private final int maxSubdivisions = 10;
	private final int bristleSectionLength = DoodleManager.dipToPx(50);

	public DynamicWidthTexturedBrush(Context context, BrushSettings brushSettings) {
		lastLeftSide = new Vector2d();
		lastRightSide = new Vector2d();
		lastMoveVec = new Vector2d(0, 0);
		moveVec = new Vector2d(0, 0);
		strokePoint = new StrokePoint();
		lastStrokePoint = new StrokePoint();
		endPoint = new StrokePoint();
		leftQuad = new QuadBezier();
		rightQuad = new QuadBezier();
		quad = new QuadBezier();
		lastMidPoint = new StrokePoint();
		moveVecLocal = new Vector2d(0, 0);
		startPoint = new Vector2d();
		defaultMatrix = new Matrix();
		leftPosPt = new Vector2d(0, 0);
		rightPosPt= new Vector2d(0, 0);
		firstLeftPosPt = new Vector2d(0, 0);
		firstRightPosPt = new Vector2d(0, 0);
		lastLeftPosPt= new Vector2d(0, 0);
		lastRightPosPt = new Vector2d(0, 0);
		rightSide = new Vector2d();
		leftSide = new Vector2d();
		leftVec = new Vector2d();
		rightVec = new Vector2d();
		moveNorm = new Vector2d();
		
		this.context = context;
		bristle = new BristleBuffer(bristleSectionLength);
		strokeAnalyzer = new StrokeAnalyzer(context);
		
		paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		
		capPaint = new Paint();
		capPaint.setStyle(Style.STROKE);
		capPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		
		colorOverPaint = new Paint();
		colorOverPaint.setStyle(Style.FILL);
		colorOverPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));		

		srcPaint = new Paint();
		srcPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		srcInPaint = new Paint();
		srcInPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		dstInPaint = new Paint();
		dstInPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		srcAtopPaint = new Paint();
		srcAtopPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		
		debugPaint = new Paint();
		debugPaint.setStyle(Style.FILL);
		debugPaint.setColor(Color.RED);

		this.brushSettings = brushSettings;
		
		geom = new Geometry();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		
		initBitmaps();
	}
	
	public void initBitmaps() {
		// Bitmaps cannot be created before the size is known. Move calls setSize from the canvas
		// the first time it runs.
		if (width == 0 || height == 0) {
			return;
		}
		
		if (capBitmap == null) {
			capBitmap = MemoryManager.instance.CreateBitmap(width, height, Config.ARGB_8888);
			capCanvas = new Canvas(capBitmap);
		}
		
		if (dotMask == null) {
			dotMask = MemoryManager.instance.DecodeResource(context.getResources(), R.drawable.dot_mask);
			dotWidth = dotMask.getWidth();
		}

		if (dotBitmap == null) {
			dotBitmap = MemoryManager.instance.CreateBitmap(dotWidth, dotWidth, Config.ARGB_8888);
			dotCanvas = new Canvas(dotBitmap);
		}
		
		if (capMask == null) {
			capMask = MemoryManager.instance.DecodeResource(context.getResources(), R.drawable.cap);
		}

		if (capShader == null)
		{
			capShader = new BitmapShader(capMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			capPaint.setShader(capShader);
		}

	}
	
	public void SetBrushState(BrushState brushState) {
		bristle.fromBrushState(brushState);
		
		texturePosition = brushState.TexturePosition;
	}
	
	/**
	 * A single instance is reused to convert state in both directions.
	 */
	private BrushState brushState = new BrushState(0,0);
	
	@Override
	public void SetState(ActionMessage actionMessage) {
		brushState.fromActionMessage(actionMessage);
		SetBrushState(brushState);
	}
	
	@Override
	public ActionMessage GetState() {
		brushState.fromBristleBuffer(getBrushBuffer());
		brushState.TexturePosition = getTexturePosition();
		
		return brushState.toActionMessage();
	}

	private Path clipPath = new Path();
	
	private float texturePosition;
	private StrokePoint strokePoint;
	private StrokePoint lastStrokePoint;
	private Vector2d lastMoveVec;
	private Vector2d moveVec;
	private boolean continuousChangeOfDirection = false;
	private boolean changeOfDirection = false;
	private StrokePoint endPoint;
	private StrokePoint lastMidPoint;
	private StrokePoint midPoint;
	Vector2d moveVecLocal;
	private Vector2d startPoint;
	
	@Override
	public Rect Move(Canvas canvas, Bitmap drawingCanvasBitmap, StrokePoint point) {
		if (width == 0)
		{
			setSize(canvas.getWidth(), canvas.getHeight());
		}
		
		// Works on its own StrokePoint, filled from the action message form of point, rather
		// than on point itself.
		strokePoint.fromActionMessage(point.toActionMessage());
		
		moveVec.Copy(strokePoint.Point).Subtract(bristle.getVector(1));

		// A stroke that ends right after it started is drawn as a single dot
		boolean convertedEndToStart = false;
		if (lastStrokePoint.start && point.end) {
			convertedEndToStart = true;
		}

		// For the 'end' stroke message, interpolate and draw the end cap using the last move vector
		if (!convertedEndToStart && strokePoint.end && !continuousChangeOfDirection) {
			// A zero vector has no direction to normalize, so a fixed diagonal is used instead.
			if (lastMoveVec.isZero()) {
				lastMoveVec.Set(1, 1).Normalize();
			}
			// Projects the end point one lastRadius past the last point along the last direction.
			// Example: last point (100,50), direction (1,0) and radius 10 give (110,50).
			moveVec.Copy(lastMoveVec).Normalize().Multiply(lastRadius);
			strokePoint.Point.Copy(lastStrokePoint.Point).Add(moveVec);
			// Count 0 means drawBrushstroke never treats the end segment as the first one, which
			// needs a count of 1.
			strokePointCount = 0;
		}
		
		// Cancel stroke move if we haven't gone far enough from our last move point,
		// (except for the 'end' stroke point)
		double minDistance = (strokePointCount == 1) ? brushSettings.getMaxWidthPx() : brushSettings.getMaxWidthPx() * 0.5;
		if (!strokePoint.start && !strokePoint.end && moveVec.GetLength() < minDistance) {
			// Returning here skips bristle.shift() and the count update, so a filtered point
			// leaves no trace.
			return null;
		}
		
		// Analyze our current stroke move to pick up on change in direction and speed
		strokeAnalyzer.analyze(strokePoint);
		
		// Change of direction - if this isn't the first stroke point.
		if (!convertedEndToStart && strokePointCount > 2 && strokeAnalyzer.changeOfDirection && !lastMoveVec.isZero()) 
		{
			// If we're continuous brush render style, preserve the pattern when
			// changing direction by immediately ending the brushstroke in the old
			// direction, and starting a new stroke for the new direction
			if (!brushSettings.BreakOnChangeOfDirection) {
				continuousChangeOfDirection = true;
			} 	

			// We remember when we have encountered a change in direction. (Whether we
			// are continuous or not, this allows us to handle cap rendering properly.)
			changeOfDirection = true;
			
			// Stroke ended - continue moving toward the point beyond the last stroke point 
			moveVecLocal.Copy(moveVec);
			
			// Go to MidPoint but keep going in the same direction of travel
			endPoint.SetMidP(lastStrokePoint, strokePoint);
			endPoint.end = true;
			endPoint.Point.Copy(lastStrokePoint.Point).Add(lastMoveVec.Normalize().Multiply(lastRadius));
			
			// Draws the old direction's closing segment through this same method before the new
			// stroke starts. That call updates the bristle, lastStrokePoint, lastMoveVec and
			// strokePointCount.
			Move(canvas, drawingCanvasBitmap, endPoint);

			// The bristle moved during that call, so the move vector is measured again from the
			// new tip.
			moveVec.Copy(endPoint.Point).Subtract(bristle.getVector(1));
			
			// The current point now opens a new stroke, so the start branch below repositions the
			// bristles and resets the curves.
			strokePoint.start = true;
			
			// Update the stroke analyzer with what is now a new stroke in a new direction
			strokeAnalyzer.analyze(strokePoint);
		}
		
		// Move brush
		bristle.move(moveVec);

		Rect redrawRect = null;
		
		// Render at the new position
		if (strokePoint.start) {
			// Position bristles at the start of an absolutely new stroke
			bristle.setAllPointsTo(strokePoint.Point);

			quad.reset(point.Point);		
			leftQuad.reset(point.Point);
			rightQuad.reset(point.Point);
			
			// After a direction change lastAlpha is kept, so the new segment continues the old
			// alpha, which drawBrushstroke then reuses.
			if (!changeOfDirection) {
				lastAlpha = -1;
			}
			
			strokePointCount = 0;

			startPoint.Copy(point.Point);
		} 
		else {
			if (convertedEndToStart) {
				redrawRect = drawDot(canvas, drawingCanvasBitmap, strokePoint);
			} else {
				// Interpolate using a quad bezier curve which creates a 
				// visually pleasing curve between stroke points.				
				if (!strokePoint.end) {
					midPoint = StrokePoint.MidP(lastStrokePoint, point);
					quad.appendMidPoint(midPoint.Point);
				} 

				// Draw the actual brush (add vertices to the array and push array to canvas in
				// chunks using canvas.drawVertices() - for speed)
				redrawRect = drawBrushstroke(canvas, drawingCanvasBitmap, strokePoint);
			}
		}

		bristle.shift();
		strokePointCount++;
		lastStrokePoint.Copy(strokePoint);
		lastMoveVec.Copy(moveVec);
		
		// midPoint is never cleared, so on start and end moves the previous midpoint is copied
		// again.
		if (midPoint != null) {
			lastMidPoint.Copy(midPoint);
		}
		
		return redrawRect;
	}
	
	@Override
	public void ApplySettings() {
		bristle.initializeBrushBuffer();

		int textureId = brushSettings.GetTextureId();

		// The texture is decoded again only when the id changes. After Shelve, loadedResourceId is
		// 0, which forces a reload here.
		if (loadedResourceId != textureId) {
			if (strokeDrawableBmp != null && !strokeDrawableBmp.isRecycled()) {
				strokeDrawableBmp.recycle();
			}
			
			strokeDrawableBmp = MemoryManager.instance.DecodeResource(context.getResources(), textureId);
			
			loadedResourceId = textureId; 
		}
		
		strokeBitmapWidth = strokeDrawableBmp.getWidth();
		strokeBitmapHeight = strokeDrawableBmp.getHeight();
		
		// Texture shader for the stroke
		setupShader();
		
		setDrawColor(Color.argb(brushSettings.Alpha, Color.red(brushSettings.Color), Color.green(brushSettings.Color), Color.blue(brushSettings.Color)));
		
		initBitmaps();
	}
	
	public BrushSettings getBrushSettings()
	{
		return this.brushSettings;
	}

	// Sets the draw color used when synthesizing the bristles from the texture mask draw
	private void setDrawColor(int value) {
		drawColor = value;
		
		setAlpha(brushSettings.Alpha);
		
		colorFilter = new PorterDuffColorFilter(drawColor, Mode.MULTIPLY);
		colorOverPaint.setColorFilter(colorFilter);
    }

	private void setAlpha(int alpha) {
		drawColor = Color.argb(alpha, Color.red(drawColor), Color.green(drawColor), Color.blue(drawColor));
	}

	public BrushTexture getStrokeDrawable() {
		return brushSettings.Texture;
	}
	
	private void setupShader() {
		// Along the stroke, x is the texture position and repeats. Across the stroke, y spans 0 to
		// strokeBitmapHeight and is clamped.
		BitmapShader shader = new BitmapShader(strokeDrawableBmp, TileMode.REPEAT, TileMode.CLAMP);
		paint.setShader(shader);
	}
	
	private Matrix defaultMatrix = new Matrix();
	
	// Draw a dot using a cached render of a dot with pre-rendered texture and mask
	private Rect drawDot(Canvas canvas, Bitmap drawingCanvasBitmap, StrokePoint strokePoint) {
		StrokeAnalyzer dotStrokeAnalyzer = strokeAnalyzer;
		// This is the same analyzer instance, so its speedMultiplier stays 0 after the dot is
		// drawn.
		dotStrokeAnalyzer.speedMultiplier = 0;
		
		float halfWidth = bristle.getBrushRadius(brushSettings, dotStrokeAnalyzer, true);
		float radius = halfWidth * 2.0f;
		
		texturePosition = 0;
				
		// Draw the dot into our dot canvas
		SetXY(verts, 0, 0.0f, 0.0f);
		SetXY(texts, 0, texturePosition, 0.0f);
		
		SetXY(verts, 1, 0, dotWidth);
		SetXY(texts, 1, texturePosition, strokeBitmapHeight);

		SetXY(verts, 2, dotWidth, 0);
		SetXY(texts, 2, texturePosition + radius, 0);

		SetXY(verts, 3, dotWidth, dotWidth);
		SetXY(texts, 3, texturePosition + radius, strokeBitmapHeight);

		int color = (int)bristle.getAlpha(brushSettings, dotStrokeAnalyzer);
		color = Color.argb(color, Color.red(drawColor), Color.green(drawColor), Color.blue(drawColor));		
		colors[7] = colors[6] = colors[5] = colors[4] = colors[3] = colors[2] = colors[1] = colors[0] = color; 
		
		// The dot bitmap is reused for every dot, so it is cleared first.
		dotCanvas.drawColor(0, Mode.SRC);
		dotCanvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, 8, verts, 0, texts, 0, colors, 0, null, 0, 0, paint);
		// DST_IN keeps the textured pixels only where the mask has alpha, which leaves the round
		// tip shape.
		dotCanvas.drawBitmap(dotMask, 0, 0, dstInPaint);

		Matrix localMatrix = new Matrix();
		// Maps the mask onto the brush diameter. Example: dotWidth 64 and half width 16 give a
		// scale of 0.5, so the dot becomes 32 px.
		float scale = halfWidth / (dotWidth / 2.0f);
		localMatrix.preScale(scale, scale);

		// Rotate the dot along the direction of travel, or randomly if there is none
		Vector2d transform = dotStrokeAnalyzer.moveVec;
		float angle = transform.GetAngle();
		// An angle of 0 is taken to mean no direction of travel.
		angle = (angle == 0) ? (float)(Math.random() * 360.0f) : angle;
		// Rotates about the centre of the scaled dot, before it is moved into place.
		localMatrix.postRotate(angle, halfWidth, halfWidth);
			
		float x = strokePoint.Point.GetX() - halfWidth;
		float y = strokePoint.Point.GetY() - halfWidth;
		
		localMatrix.postTranslate(x, y);

		canvas.drawBitmap(dotBitmap, localMatrix, srcAtopPaint);

		// The cast applies before doubling, so a half width of 7.6 gives 14. The rect is then
		// grown by one pixel on every side.
		int radint = (int)halfWidth * 2;
		Rect outRect = new Rect(0, 0, radint, radint);
		outRect.offsetTo((int)x, (int)y);
		outRect.inset(-1, -1);
		
		return outRect;
	}
	
	private Rect drawBrushstroke(Canvas canvas, Bitmap drawingCanvasBitmap, StrokePoint strokePoint) {
		float halfBristleWidth = bristle.getBrushRadius(brushSettings, strokeAnalyzer, false);

		Vector2d tipVec = bristle.getVector(1);
		Vector2d baseVec = bristle.getVector(0);

		Vector2d.GetAdjacentPoint(rightSide, tipVec, baseVec, halfBristleWidth, true);
		Vector2d.GetAdjacentPoint(leftSide, tipVec, baseVec, halfBristleWidth, false);

		boolean firstPoint = strokePointCount == 1;
		
		if (firstPoint) {
			// On the first segment the previous sides are computed at the base, so that the first
			// quad has a back edge.
			Vector2d.GetAdjacentPoint(lastRightSide, baseVec, tipVec, halfBristleWidth, false);
			Vector2d.GetAdjacentPoint(lastLeftSide, baseVec, tipVec, halfBristleWidth, true);
		}
		
		// The texture advances by the distance moved, which keeps the pattern tied to stroke
		// length.
		float newTexturePosition = texturePosition + strokeAnalyzer.length;
		
		float alpha = bristle.getAlpha(brushSettings, strokeAnalyzer);
		if (changeOfDirection) {
			alpha = lastAlpha;
		}

		if (firstPoint) {
			lastAlpha = alpha;
			
			// Scales the cap mask so that its capped length equals the brush half width. Example:
			// half width 12 and a mask height of 48 give 0.25, and 0.25 * 48 = 12 px of cap.
			capStartRatio = halfBristleWidth / capMask.getHeight();
			capStartLength = 0.0f;
		}
		
		if (!DoodleManager.FancyEndCapEnabled) {
			canvas.save();
		}
		
		// If significant change in radius occurred, or change of direction occurred
		// check to see if the left/right rendering lines cross, which means that
		// we flipped over render points and need to prevent this from happening
		// by using the appropriate left/right point from the previous two strokes
		
		Geometry.SegSegResult result = geom.new SegSegResult();
		// Very thin segments skip the crossing check.
		if (!firstPoint && halfBristleWidth > 3.0f && lastRadius > 3.0f) {
			// For a well-formed quad the diagonals lastLeft→right and lastRight→left cross each
			// other; when segSeg finds no crossing, the left and right edges have swapped sides
			// and one side must fall back to its previous point.
			if (!geom.segSeg(lastLeftSide.GetPointInt(), rightSide.GetPointInt(), lastRightSide.GetPointInt(), leftSide.GetPointInt(), result)) {
				leftVec.Copy(leftSide).Subtract(lastLeftSide).Normalize();
				rightVec.Copy(rightSide).Subtract(lastRightSide).Normalize();
				Vector2d.GetAdjacentPoint(moveNorm, rightSide, leftSide, 1.0f, true).Subtract(leftSide).Normalize();
				
				float dist1 = leftVec.Add(moveNorm).GetLength();
				float dist2 = rightVec.Add(moveNorm).GetLength();
				// Two unit vectors sum to less than sqrt(2) exactly when they are more than 90
				// degrees apart, so this flags a side that moved backwards against the stroke
				// normal.
				boolean needToFixLeft = dist1 < Math.sqrt(2.0);
				boolean needToFixRight = dist2 < Math.sqrt(2.0);
				if (needToFixRight) {
					rightSide.Copy(lastRightSide);
				} else if (needToFixLeft) {
					leftSide.Copy(lastLeftSide);
				} else {
					// Decide which side to replace
					if (dist1 < dist2) {
						leftSide.Copy(lastLeftSide);
					} else {
						rightSide.Copy(lastRightSide);
					}
				}
				
			}
		}
	
		if (firstPoint) {
			leftQuad.appendEndPoint(lastLeftSide, false);
			rightQuad.appendEndPoint(lastRightSide, false);
		} 			
		
		leftQuad.appendEndPoint(leftSide, strokePoint.end);
		rightQuad.appendEndPoint(rightSide, strokePoint.end);

		// For the very beginning of the stroke, we want to clip to a 'node' where the line snakes
		// up and down as part of this stroke so that it has a nice transition from the previous stroke.
		// This way the previous and next stroke share a common segment that wraps around the corner
		// instead of supplying an abrubt end to the previous and beginning of the next stroke.
		if (firstPoint) {
			if (!DoodleManager.FancyEndCapEnabled) {
				Vector2d middle = Vector2d.MidPoint(lastLeftSide, lastRightSide);
	
				clipPath.reset();
				clipPath.moveTo(leftSide.GetX(), leftSide.GetY());	
				clipPath.cubicTo(leftSide.GetX(), leftSide.GetY(), lastLeftSide.GetX(), lastLeftSide.GetY(), middle.GetX(), middle.GetY());
				clipPath.cubicTo(middle.GetX(), middle.GetY(), lastRightSide.GetX(), lastRightSide.GetY(), rightSide.GetX(), rightSide.GetY());
				clipPath.lineTo(leftSide.GetX(), leftSide.GetY());
				// REPLACE discards any earlier clip, so only this node shape limits the segment.
				canvas.clipPath(clipPath, Region.Op.REPLACE);
			}
			
			// If we were continuous, this was the end of the last brushstroke - but it may need a change of angle right 
			// here in the current brushstroke, so we make sure it does via firstPoint
			continuousChangeOfDirection = false;
			changeOfDirection = false;
		}
		else 
		{
			// Draw the end cap here by clipping the render though
			if (strokePoint.end) {
				if (!DoodleManager.FancyEndCapEnabled) {
					// Create triangular clip from startPoint of stroke (which may
					// be start point or last point of a change in direction)
					Vector2d endMiddle = Vector2d.MidPoint(leftSide, rightSide);

					Vector2d leftMid = leftQuad.getLastMidP();
					Vector2d rightMid = rightQuad.getLastMidP();				
					
					clipPath.reset();
					clipPath.moveTo(leftMid.GetX(), leftMid.GetY());
					clipPath.lineTo(lastLeftSide.GetX(), lastLeftSide.GetY());
					clipPath.cubicTo(lastLeftSide.GetX(), lastLeftSide.GetY(), leftSide.GetX(), leftSide.GetY(), endMiddle.GetX(), endMiddle.GetY());
					clipPath.cubicTo(endMiddle.GetX(), endMiddle.GetY(), rightSide.GetX(), rightSide.GetY(), lastRightSide.GetX(), lastRightSide.GetY());
					clipPath.lineTo(rightMid.GetX(), rightMid.GetY());
					clipPath.lineTo(leftMid.GetX(), leftMid.GetY());
					canvas.clipPath(clipPath, Region.Op.REPLACE);
				}
			}
		}
		
		boolean captureRenderRect = false;
		Rect renderRect = null;
 		// The cap is still being drawn while its capped length has not reached the half width set
 		// at the stroke start.
 		if (firstPoint || capStartLength < capMask.getHeight()*capStartRatio) {
			captureRenderRect = true;
		}
 	
 		// Process the main quad-bezier-subdivided brush stroke as well as the cap 
		if (DoodleManager.FancyEndCapEnabled && (captureRenderRect || strokePoint.end)) {
			// The cap canvas takes the view matrix so that its strip lands on the same pixels, and
			// it is then cleared for this segment only.
			capCanvas.setMatrix(canvas.getMatrix());
			capCanvas.drawColor(Color.TRANSPARENT, Mode.SRC);
			
			RectF r = new RectF();
			// SRC writes the strip into the cap bitmap without blending, so that the cap mask can
			// then trim its alpha.
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC));

			renderRect = renderSubdivisions(capCanvas, strokePoint, captureRenderRect, newTexturePosition, alpha, halfBristleWidth, r);
			
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));

			Rect dstRect = new Rect();
			
			// Copy capBitmap to screen
			Matrix mt = canvas.getMatrix();
			// The dirty rect is converted to device pixels and drawn with the identity matrix, so
			// the source and destination rects match pixel for pixel.
			mt.mapRect(r);
			r.roundOut(dstRect);
			
			canvas.save();
			canvas.setMatrix(defaultMatrix);
			canvas.drawBitmap(capBitmap, dstRect, dstRect, srcAtopPaint);
			canvas.restore();
 		} else { 			
 			renderRect = renderSubdivisions(canvas, strokePoint, false, newTexturePosition, alpha, halfBristleWidth, null);
 		}
		
		if (!DoodleManager.FancyEndCapEnabled) {
			canvas.restore();
		}

		lastRightSide.Copy(rightSide);
		lastLeftSide.Copy(leftSide);
		lastAlpha = alpha;
		lastRadius = halfBristleWidth;
		
		// REPEAT tiling along x makes any whole texture width equivalent. Example: width 256 and
		// position 300 give 44.
		texturePosition = newTexturePosition % strokeBitmapWidth;

		renderRect.inset(-1, -1);
		
		return renderRect;
	}

	private Vector2d leftPosPt = new Vector2d(0, 0);
	private Vector2d rightPosPt = new Vector2d(0, 0);
	
	private QuadBezier leftQuad;
	private QuadBezier rightQuad;
	private QuadBezier quad;
    
	// Render everything in one big draw operation, for performance
	private Rect renderSubdivisions(Canvas canvas, StrokePoint strokePoint, boolean renderCap, float newTexturePosition, float alpha, final float halfBristleWidth, RectF dirtyRectF) {
		// Calc how many subdivisions are required based on quad bezier estimation

		float maxResLen = 0.1f;
		
		int leftSub = leftQuad.getSubdivisions(maxResLen);
		int rightSub = rightQuad.getSubdivisions(maxResLen);

		leftSub = Math.min(maxSubdivisions, leftSub);
		rightSub = Math.min(maxSubdivisions, rightSub);
		
		int maxSub = Math.max(leftSub, rightSub);
		maxSub = Math.max(maxSub, maxSub);
		
		// Set once the cap finishes early at the stroke end; the rest of the
		// cap's interpolation is then spread over this many subdivisions
		float negSlopeAdj = 0;

		double invNumSub = 1.0f / maxSub;
		float numSubAdj = maxSub - negSlopeAdj;

		// Calculate the spread of rendering across the drawing and capping areas, 
		// based on the angle of the stroke	
		float stretchLen = Math.max(rightQuad.getLengthEstimated(), leftQuad.getLengthEstimated());
		
		float overAllCapLength = stretchLen;
		// Cap length still to be drawn. It is never negative once the cap is complete.
		float remainingCapLength = Math.max(0, capStartRatio*capMask.getHeight() - capStartLength);
		float capLen = remainingCapLength;
		int capIterator = 99999;
		// capIterator counts the subdivisions covered by the remaining cap length. Example:
		// estimated length 40, maxSub 8 gives 5 per step, so capLen 12 gives ceil(2.4) = 3. The
		// 99999 default means the cap does not finish within this segment.
		if (capLen > 0 && capStartLength + overAllCapLength >= capStartRatio*capMask.getHeight()) {
			capLen = Math.min(capLen, overAllCapLength);
			
			capIterator = (int) Math.ceil(capLen/(overAllCapLength/(float)maxSub));		
		}
		
		float capEnd = capMask.getHeight();
		
		int i;

		int vertIdx = 0;
		int colorIdx = 0;

		for (i = 0; i <= numSubAdj; ++i) {

			// Interpolation ratio along the stroke; the curve points snap it to the subdivision step
			float interpFlt = i / numSubAdj;
			float interpFlt2 = (negSlopeAdj != 0) ? (i - (numSubAdj - negSlopeAdj)) / negSlopeAdj : interpFlt;
			// Snaps the curve parameter down to a multiple of 1/maxSub and pins the ends to
			// exactly 0 and 1, so both edges meet the previous and next segments at the same
			// points.
			double interpLeft = (i == 0) ? 0 : ((i == numSubAdj) ? 1 : (int)(interpFlt / invNumSub) * invNumSub);
			double interpRight = (i == 0) ? 0 : ((i == numSubAdj) ? 1 : (int)(interpFlt / invNumSub) * invNumSub);
			
			float a = lastAlpha;
			float b = alpha;
			int interpColor = Color.argb((int)(a + (b - a) * interpFlt), Color.red(drawColor), Color.green(drawColor), Color.blue(drawColor));

			a = texturePosition;
			b = newTexturePosition;
			float interpTexPos = a + (b - a) * interpFlt;
			
			// Convert the cap iterator into a y coord for the cap
			float capY = (renderCap ? (i >= capIterator ||  capStartLength >= capStartRatio*capMask.getHeight()) ? 0 : capEnd - (capStartLength/capStartRatio) : capEnd * interpFlt2);

			// When the cap finishes partway through the end segment, negSlopeAdj makes the
			// following interpFlt2 values, the cap's, count from here over the remaining
			// subdivisions instead of the full count.
			if (renderCap && strokePoint.end && capY == 0) {
				if (i == numSubAdj) {
					capY = capEnd;
				} else {
					negSlopeAdj = numSubAdj - i;
				}
				
				renderCap = false;
			}
			
			if (i < numSubAdj) {
				// Cap progress advances by an equal share of the estimated segment length per
				// subdivision, but not after the last vertex.
				capStartLength += (overAllCapLength/numSubAdj);
			}
			
			leftQuad.getPointVec((float) interpLeft, leftPosPt);
			rightQuad.getPointVec((float) interpRight, rightPosPt);
			
			// Double dirty region area by also flagging the unified triangle strip as a
			// 'clipping' region (can't just union the flagged cap and drawing due to arbitrary
			// angle once you take into account quad bezier and curving stroke)
			if (dirtyRectF != null) {
				// Expand dirty rect to cover triangle strip section 
				if (i == 0) {
					dirtyRectF.set(leftPosPt.GetPoint().x, leftPosPt.GetPoint().y, leftPosPt.GetPoint().x, leftPosPt.GetPoint().y);
				} else {
					dirtyRectF.union(leftPosPt.GetPoint().x, leftPosPt.GetPoint().y);
				}
				dirtyRectF.union(rightPosPt.GetPoint().x, rightPosPt.GetPoint().y);

				SetXY(verts1, vertIdx, leftPosPt.GetX(), leftPosPt.GetY());
				// Across the strip the cap texture spans 0 to the mask width, and along it capY
				// selects the mask row.
				SetXY(texts1, vertIdx, 0, capY);	
				colors1[colorIdx] = Color.BLUE;
			}
			
			SetXY(verts, vertIdx, leftPosPt.GetX(), leftPosPt.GetY());
			SetXY(texts, vertIdx, interpTexPos, 0.0f);	
			colors[colorIdx++] = interpColor;
			
			vertIdx++;
			
			if (dirtyRectF != null) {
				SetXY(verts1, vertIdx, rightPosPt.GetX(), rightPosPt.GetY());
				SetXY(texts1, vertIdx, capMask.getWidth(), capY);	
				colors1[colorIdx] = Color.BLUE;
			}
			
			SetXY(verts, vertIdx, rightPosPt.GetX(), rightPosPt.GetY());
			SetXY(texts, vertIdx, interpTexPos, strokeBitmapHeight);	
			colors[colorIdx++] = interpColor;

			vertIdx++;

			if (i == 0) {
				firstLeftPosPt.Copy(leftPosPt);
				firstRightPosPt.Copy(rightPosPt);
			}

			lastLeftPosPt.Copy(leftPosPt);
			lastRightPosPt.Copy(rightPosPt);
		}
		
		canvas.save();
		
		if (dirtyRectF != null) {
			Xfermode originalXferMode = paint.getXfermode();
			
			// This section is so that we can render on top of a previously rendered section of the
			// stroke a second time with the opaque/transparent/opaque pattern so that the render
			// look nice and doesn't over-render
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			// SRC overwrites what is already in the cap bitmap. The cap strip then uses capPaint,
			// a DST_IN blend with the cap mask shader, to fade the stroke end.
			canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, vertIdx * 2, verts, 0, texts, 0, colors, 0, null, 0, 0, paint);
			paint.setXfermode(originalXferMode);

			canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, vertIdx * 2, verts1, 0, texts1, 0, colors1, 0, null, 0, 0, capPaint);
			
			canvas.restore();
			
			return GetRect(verts1);
		}		
		
		canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, vertIdx * 2, verts, 0, texts, 0, colors, 0, null, 0, 0, paint);
		canvas.restore();
		
		return GetRect(verts);
	}
	
	private void SetXY(float[] verts, int idx, float x, float y) {
		// idx counts vertices; each vertex uses two floats, x then y.
		int offset = idx * 2;
		verts[offset] = x;
		verts[offset + 1] = y;
	}

	private Rect GetRect(float[] verts) {
		Rect renderRect = new Rect();
		
		// Covers the whole array, including entries left over from earlier draws with more
		// vertices.
		for (int i = 0; i < verts.length; i += 2)
		{
			renderRect.union((int)verts[i], (int)verts[i+1]);
		}
		
		return renderRect;
	}
	
	public void ResetTexturePosition() {
		texturePosition = 0;
	}
	
	public float getTexturePosition() {
		return texturePosition;
	}
	
	@Override
	public void Shelve() {
		// Frees every bitmap. Unshelve runs ApplySettings, which reloads the texture and recreates
		// the bitmaps through initBitmaps.
		if (strokeDrawableBmp != null) {
			strokeDrawableBmp.recycle();
			strokeDrawableBmp = null;
			loadedResourceId = 0;
		}

		if (capBitmap != null) {
			capBitmap.recycle();
			capBitmap = null;
		}
		if (dotBitmap != null) {
			dotBitmap.recycle();
			dotBitmap = null;
		}
		
		if (dotMask != null) {
			dotMask.recycle();
			dotMask = null;
		}
		
		if (capMask != null) {
			capMask.recycle();
			capMask = null;
		}

		if (capShader != null) {
			capShader = null;
		}
	}
	
	@Override
	public void Unshelve() {
		ApplySettings();
	}

	@Override 
	public void Release() {
		Shelve();
		
		context = null;
	}
	
	@Override
	public DrawingToolSettings GetSettings() {
		return brushSettings;
	}

	@Override
	public BristleBuffer getBrushBuffer() {
		return bristle;
	}

	@Override
	public void Initialize() {
		bristle.initializeBrushBuffer();
		
		texturePosition = 0;
	}

	@Override
	public boolean HasFeature(String name) {
		return false;
	}

}
