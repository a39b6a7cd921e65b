/*
 * Flood-fills the region around a tapped point with the fill color. Move acts only on a touch's
 * end point, maps it into bitmap coordinates and flattens the target over the background color to
 * sample colors. A scanline fill then paints matching pixels into a pixel copy of the target,
 * which is written back. fillSpan paints one horizontal run and queues it; doFill takes runs first
 * in, first out, and vertSeek probes the rows above and below each. Init must run before a fill to
 * create the queues.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.FillSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

import java.util.Arrays;

public class Filler implements IDrawingToolEngine {
	private FillSettings settings;
	
	private Bitmap flattenedBmp;
	private Canvas flattenedCanvas;
	private int[] bitmapPixels;
	private int[] flattenedBitmapPixels;
	/**
	 * One byte per pixel, set to 1 once painted, so each pixel is painted at most once per fill.
	 */
	private byte[] visitedPixels;
	private int width;
	private int height;
	private SpanQueue searchQueue;
	private SpanQueue spanRecycler;
	/**
	 * Tolerance as a limit on the summed red, green and blue differences, from 0 to 768.
	 */
	int scaledTolerance;
	
	private int sampleRed;
	private int sampleGreen;
	private int sampleBlue;
	private int startColor;
	
	public class Span{
		public Span previous;
		public int l;
		public int r;
		public int y;
		
		public Span(int left, int right, int y){
			this.set(left, right, y);
		}
		
		public Span set(int left, int right, int y){
			l = left;
			r = right;
			this.y = y;
			
			return this;
		}
	}
	
	/**
	 * Linked queue where previous points from older spans toward newer ones: addFirst pushes at
	 * head, removeLast pops the oldest from tail.
	 */
	private class SpanQueue{
		public Span head;
		public Span tail;
		public int size = 0;
		
		public Span addFirst(Span span){
			// On an empty queue the span becomes head and tail; the next lines then clear its own
			// previous link.
			if (head == null){
				head = span;
				tail = span;
			}
			
			head.previous = span;
			span.previous = null;
			head = span;		
			size++;
			
			return span;
		}
		
		public Span removeLast(){
			Span retVal = tail;
			tail = tail.previous;
							
			if (tail == null) { 
				head = null;
			}
			
			size--;
			
			return retVal;
		}
	}
	
	public Filler(FillSettings settings){
		this.settings = settings;
	}
	
	public void Init(){
		searchQueue = new SpanQueue();
		spanRecycler = new SpanQueue(); 
	}

	@Override
	public Rect Move(Canvas baseCanvas, Bitmap targetBitmap, StrokePoint point) {
		if (point.end == false) return null;
		
		// translate x,y to bitmap coordinates
		Vector2d xy = Vector2d.Transform(point.Point, baseCanvas.getMatrix());
		
		RectF area = new RectF(0, 0, baseCanvas.getWidth(), baseCanvas.getHeight());
		if (!area.contains(xy.GetX(), xy.GetY())) return null;
		
		int x = (int)xy.GetX();
		int y = (int)xy.GetY();
		
		width = targetBitmap.getWidth();
		height = targetBitmap.getHeight();
		
		// Buffers are created at the first fill's size and reused afterward, so later fills only
		// clear the visited marks.
		if (flattenedBmp == null){
			flattenedBmp = MemoryManager.instance.CreateBitmap(width, height, Bitmap.Config.ARGB_8888);
			flattenedCanvas = new Canvas(flattenedBmp);
			bitmapPixels = MemoryManager.instance.CreateIntArray(width * height);
			flattenedBitmapPixels = MemoryManager.instance.CreateIntArray(width * height);
			visitedPixels = MemoryManager.instance.CreateByteArray(width * height);
		}
		else{
			// prepare for the fill
			Arrays.fill(visitedPixels, (byte) 0);
		}
		
		// flatten the target bitmap to the flattened bitmap (for sample pixel reading)
		flattenedCanvas.drawColor(settings.BGColor);	
		flattenedCanvas.drawBitmap(targetBitmap, 0, 0, new Paint());
		
		// Painting writes bitmapPixels while matching reads flattenedBitmapPixels, so painted
		// pixels never change what matches.
		targetBitmap.getPixels(bitmapPixels, 0, width, 0, 0, width, height);		
		flattenedBmp.getPixels(flattenedBitmapPixels, 0, width, 0, 0, width, height);
		startColor = flattenedBitmapPixels[this.getIndex(x, y)];		
		sampleRed = Color.red(startColor);
		sampleGreen = Color.green(startColor);
		sampleBlue = Color.blue(startColor);
		
		// Example: Tolerance 10 gives 76; the test is strict, so Tolerance 0 matches no pixel.
		scaledTolerance = (int) (((double)settings.Tolerance / 100) * (256 + 256 + 256));
		
		doFill(x, y);		
		
		targetBitmap.setPixels(bitmapPixels, 0, width, 0, 0, width, height);
		
		return null;
	}
	
	private void doFill(int x, int y){
		fillSpan(x, y);
				
		// Each span taken from the queue is passed to vertSeek through spanRecycler's head, and
		// dropped from it once seeked.
		while(searchQueue.size > 0){
			spanRecycler.addFirst(searchQueue.removeLast());
			Span span = spanRecycler.head;
			vertSeek(span);
			spanRecycler.removeLast();
		}
	}
	
	private void vertSeek(Span span){
		int l = span.l;
		int r = span.r;
		
		// fillSpan returns at once for visited or non-matching pixels, so probing every column
		// only starts runs at unfilled matching ones.
		for(int i = l; i <= r; i++){
			if (span.y-1 >= 0){
				// scan north
				fillSpan(i, span.y-1);
			}
			
			if (span.y+1 < height){
				// scan south
				fillSpan(i, span.y+1);
			}
		}
	}
	
	private void fillSpan(int x, int y){
		// An already filled pixel, or one outside the tolerance, starts no new span.
		if (visitedPixels[getIndex(x, y)] == 1 || !colorWithinTolerance(flattenedBitmapPixels[getIndex(x, y)])) return;		
		
		int l = x;
		int r = x; 

		// fill left
		for(int i = x; i >= 0; i--){
			if (visitedPixels[getIndex(i, y)] == 1) {
				break;
			}

			int c = flattenedBitmapPixels[getIndex(i, y)];
			if (colorWithinTolerance(c)){
				// set found color
				this.setPixel(i, y, settings.Color);	
				
				// mark visited
				visitedPixels[getIndex(i, y)] = 1;
				l = i;						
			}
			else{
				break;
			}
		}
		
		// fill right
		for(int i = x+1; i < width; i++){
			if (visitedPixels[getIndex(i, y)] == 1) {
				// Stops before a pixel painted by an earlier run.
				r = i-1;
				break;
			}
			
			int c = flattenedBitmapPixels[getIndex(i, y)];
			
			if (
				colorWithinTolerance(c)
				){
				// set found color				
				this.setPixel(i, y, settings.Color);
				
				// mark visited
				visitedPixels[getIndex(i, y)] = 1;
					
				// set right
				r = i;
			}
			else{
				break;
			}
		}
		
		if (l <= r){
			searchQueue.addFirst(new Span(l, r, y));
		}
	}
	
	/**
	 * Compares red, green and blue only, ignoring alpha; e.g. sample (100,100,100) and pixel
	 * (110,95,100) differ by 15.
	 */
	private boolean colorWithinTolerance(int color){		
		int redDiff = (color >> 16) & 0xFF;
		int greenDiff = (color >> 8) & 0xFF;
		int blueDiff = (color) & 0xFF;
		
		redDiff -= sampleRed;
		redDiff = Math.abs(redDiff);
		
		greenDiff -= sampleGreen;
		greenDiff = Math.abs(greenDiff);
		
		blueDiff -= sampleBlue;
		blueDiff = Math.abs(blueDiff);		
		
		return redDiff + greenDiff + blueDiff < scaledTolerance;
	}
	
	private int getIndex(int x, int y)
	{
		// Row-major index into the width * height arrays; callers keep x and y in range.
		return x + (y * width);
	}
	
	private void setPixel(int x, int y, int color){
		bitmapPixels[this.getIndex(x, y)] = color;
	}
	
	public int getDrawColor(){
		return settings.Color;
	}
	
	/**
	 * Tolerance as a fraction, e.g. 25 gives 0.25.
	 */
	public double getToleranceRatio(){
		return (double)settings.Tolerance / 100;
	}

	@Override
	public DrawingToolSettings GetSettings() {
		return settings;
	}

	@Override
	public void ApplySettings() {
		
	}

	@Override
	public ActionMessage GetState() {
		return null;
	}

	@Override
	public boolean HasFeature(String featureKey) {
		return false;
	}

	@Override
	public void Initialize() {
		
		
	}

	@Override
	public void Release() {	
		this.Shelve();
	}

	@Override
	public void SetState(ActionMessage state) {
		
	}
	
	@Override
	public void Shelve()
	{
		// Recycles the flattened bitmap and drops all buffers and queues; Unshelve recreates only
		// the queues, and the next Move reallocates the bitmap and arrays.
		if (flattenedBmp != null && !flattenedBmp.isRecycled()){
			flattenedBmp.recycle();
			flattenedBmp = null;
		}
		
		flattenedCanvas = null;
		flattenedBitmapPixels = null;
		bitmapPixels = null;
		visitedPixels = null;
		searchQueue = null;
		spanRecycler = null;
	}
	
	@Override
	public void Unshelve(){
		this.Init();
	}
}
