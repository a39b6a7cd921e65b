/*
 * Blends a brush buffer toward a base image per pixel, weighting by lineDepth's alpha byte times
 * blend; pixels with zero depth copy the buffer unchanged.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

public class Blender {

	public static void Blend(int[] baseBmp, int[] buffer, int[] lineDepth, int[] outputBuffer, float blend){
		for(int i = 0; i < baseBmp.length; i++){
			int depth =  (lineDepth[i] >> 24) & 0xFF;
			if (depth == 0){
				outputBuffer[i] = buffer[i];
				continue;
			}			
			
			// get 0 to 1 value...
			float alpha = ((float)depth) / 255;
			// apply brush blend
			alpha = alpha * blend;
			
			int a = (buffer[i] >> 24) & 0xFF;
			int r = (buffer[i] >> 16) & 0xFF;
			int g = (buffer[i] >> 8) & 0xFF;
			int b = buffer[i] & 0xFF;
			
			// Each channel moves from buffer toward base by alpha; e.g. depth 255, blend 0.5,
			// buffer red 200 and base red 100 give 150.
			int newA = (int) (a - ((a - ((baseBmp[i]>>24) & 0xFF)) * alpha));
			int newR = (int) (r - ((r - ((baseBmp[i]>>16) & 0xFF)) * alpha));
			int newG = (int) (g - ((g - ((baseBmp[i]>>8) & 0xFF)) * alpha));
			int newB = (int) (b - ((b - ((baseBmp[i]) & 0xFF)) * alpha));
									
			outputBuffer[i] = newA<<24 | newR<<16 | newG<<8 | newB;
		}		
		
	}

}
