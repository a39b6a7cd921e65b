package com.WelraNo.Doodledroid.Layers;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;

import com.WelraNo.Doodledroid.BitmapWrapper;

import java.util.ArrayList;

/**
 * Keeps layers in draw order, index 0 at the bottom, and tracks which index is the working layer.
 */
public class LayerManager
{
	private int _workingLayer = 0;
	
	public void setWorkingLayer(int index)
	{
		this._workingLayer = index;
	}
	
	public void setLayerVisible(int layer, boolean visible)
	{
		this._layers.get(layer).set_visible(visible);
	}
	
	/**
	 * Swaps the layer with the one below it. Index 0 is already at the bottom and is left alone.
	 */
	public void moveLayerDown(int index)
	{
		if(index <= 0) return;
		
		Layer temp = this._layers.get(index);
		this._layers.set(index,  this._layers.get(index - 1));
		this._layers.set(index - 1, temp);
		
		// The working index follows the working layer, whichever of the two swapped layers it is.
		if(this._workingLayer == index)
		{
			this._workingLayer--;
		}
		else if(this._workingLayer == index - 1)
		{
			this._workingLayer++;
		}
	}
	
	public void moveLayerUp(int index)
	{
		// The last index is already on top and is left alone.
		if(index >= this._layers.size() - 1) return;
		
		Layer temp = this._layers.get(index);
		this._layers.set(index, this._layers.get(index + 1));
		this._layers.set(index + 1, temp);
		
		if(this._workingLayer == index)
		{
			this._workingLayer++;
		}
		else if(this._workingLayer == index + 1)
		{
			this._workingLayer--;
		}
	}
	
	public void deleteLayer(int index)
	{
		this._layers.remove(index);
		
		// The working index resets to 0 when the deleted layer was the working one, and moves down
		// with its layer when a layer below it was deleted.
		if(this._workingLayer == index)
		{
			this._workingLayer = 0;
		}
		else if(this._workingLayer > index)
		{
			this._workingLayer--;
		}
	}
	
	/**
	 * Buffer holding the layers above the working layer.
	 */
	BitmapWrapper _above = new BitmapWrapper();
	
	/**
	 * Buffer holding the working layer.
	 */
	BitmapWrapper _active = new BitmapWrapper();
	
	/**
	 * Buffer holding the layers below the working layer.
	 */
	BitmapWrapper _below = new BitmapWrapper();
	
	public void setActiveLayer(int index)
	{
		
	}
	
	/**
	 * Redraws the below, active and above buffers around the working layer.
	 */
	private void updateLayers()
	{
		// eraseColor(0) clears the buffer to fully transparent before redrawing.
		this._below.getBitmap().eraseColor(0);
		
		for(int i = 0; i < this._workingLayer; i++)
		{
			// Layers here are drawn whatever their visibility.
			this._layers.get(i).draw(this._below.getCanvas());
		}
		
		this._active.getBitmap().eraseColor(0);
		
		this._layers.get(this._workingLayer).draw(this._active.getCanvas());
		
		this._above.getBitmap().eraseColor(0);
		
		for(int i = this._workingLayer + 1; i < this._layers.size(); i++)
		{
			this._layers.get(i).draw(this._above.getCanvas());
		}
	}
	
	private ArrayList<Layer> _layers = new ArrayList<Layer>();
	
	public void drawVisible(Canvas canvas)
	{
		// SRC mode with colour 0 replaces every pixel with transparent rather than blending over
		// old content.
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		
		// List order is paint order, so later layers cover earlier ones. Hidden layers are
		// skipped.
		for(Layer layer : this._layers)
		{
			if(layer.is_visible())
			{
				layer.draw(canvas);
			}
		}
	}
	
	public void load(Uri path)
	{
		
	}
	
	public void save(Uri path)
	{
		
	}
}
