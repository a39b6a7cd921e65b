/*
 * Holds a brush's texture position and its bristle grid flattened into interleaved x,y floats, row
 * by row. It copies that array to and from a BristleBuffer grid and an ActionMessage. The
 * constructor sizes the array for rows * columns points.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import com.WelraNo.Doodledroid.Drawing.BristleBuffer;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

public class BrushState implements IActionMessageProvider {
	public float TexturePosition;
	public float[] BrushModelPosition;
	
	public BrushState(int rows, int columns){
		BrushModelPosition = new float[rows * columns * 2];
	}	
	
	public void fromBristleBuffer(BristleBuffer bb)
	{
		Vector2d[][] buffer = bb.getBuffer();
		int rows = buffer.length;
		int columns = buffer[0].length;
				
		// Allocated only when missing, so an existing array's length decides how many values are
		// read.
		if (BrushModelPosition == null){ 
			BrushModelPosition = new float[rows * columns * 2];
		}
		
		for (int i = 0; i < BrushModelPosition.length; i++){
			// get row
			int index = i / 2;
			int row = (int) Math.floor(index / columns);
			
			// get column
			int column = index % columns;
			
			// get axis
			Vector2d v = buffer[row][column];
			float value = i % 2 == 0 ? v.GetX() : v.GetY(); 							
			BrushModelPosition[i] = value;
		}		
	}
	
	/**
	 * Writes into the existing vectors; the grid must share the column count and hold at least
	 * BrushModelPosition.length / 2 cells.
	 */
	public void toBristleBuffer(Vector2d[][] buffer){
		// TODO: need to be able to handle diff dimensioned brushes
		int columns = buffer[0].length;
		
		for (int i = 0; i < BrushModelPosition.length; i++){
			// get row
			int index = i / 2;						
			int row = (int) Math.floor(index / columns); 
			
			// get column
			int column = index % columns;
			
			// get axis
			Vector2d v = buffer[row][column];
			if (i % 2 == 0){
				v.SetX(BrushModelPosition[i]);				
			}
			else{
				v.SetY(BrushModelPosition[i]);
			}
		}
	}

	@Override
	public ActionMessage toActionMessage() {
		ActionMessage am = new ActionMessage(ActionMessage.ActionMessageType.BrushState);
		// The message gets its own copy of the array.
		float[] bms = new float[BrushModelPosition.length]; 
		for(int i = 0; i < BrushModelPosition.length; i++) bms[i] = BrushModelPosition[i];
		am.body.putFloat("TexturePosition", TexturePosition);
		am.body.putFloatArray("BrushModelPosition", bms);
			
		return am;
	}

	@Override
	public void fromActionMessage(ActionMessage msg) {
		TexturePosition = msg.body.getFloat("TexturePosition");
		BrushModelPosition = msg.body.getFloatArray("BrushModelPosition");
	}
	
}
