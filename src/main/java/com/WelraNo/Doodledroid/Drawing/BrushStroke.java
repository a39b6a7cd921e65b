/*
 * Queues a stroke's points first in, first out. getNext removes the oldest point, or returns null
 * when the queue is empty. MoveTo drains every queued point into another stroke in order, leaving
 * this one empty.
 */
package com.WelraNo.Doodledroid.Drawing;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Keeps track of the queued points of a stroke.
 */
public class BrushStroke {
	private Queue<StrokePoint> points;
	
	protected StrokePoint lastPoint = new StrokePoint();
	protected float lastPixelsPerMS = -1;

	public BrushStroke() {
		points = new LinkedList<StrokePoint>();
	}
	
	
	public void clear() {
		points.clear();
	}
	
	public StrokePoint getNext() {
		if (points.isEmpty()) return null;
		return points.remove();
	}
	
	public void add(StrokePoint point) {
		points.add(point);
	}
	
	public void MoveTo(BrushStroke stroke) {
		while (!points.isEmpty()) {
			stroke.add(points.remove());
		}
	}
}
