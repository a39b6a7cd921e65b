/*
 * Keeps one ARGB_8888 bitmap and a Canvas that draws into it, allocated through
 * MemoryManager.instance and rebuilt whenever the requested size differs from the current one.
 * Zero sizes are ignored, and release recycles the pair so the next size change allocates afresh.
 */
package com.WelraNo.Doodledroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class BitmapWrapper {
    
    private Bitmap _bmp;
    private Canvas _can;
    
    /**
     * Leaves the bitmap and canvas null until handleSizeChange supplies a nonzero size.
     */
    public BitmapWrapper(){
        
    }
    
    public BitmapWrapper(int sizeX, int sizeY){
        ensureBitmap(sizeX, sizeY);
    }
    
    public void handleSizeChange(int sizeX, int sizeY){
        ensureBitmap(sizeX, sizeY);
    }
    
    private void ensureBitmap(int sizeX, int sizeY){
        if(sizeX == 0 || sizeY == 0) return;
        // A size change, for example 100x50 to 100x60, recycles the old bitmap so the null check
        // below allocates a new one.
        if(_bmp != null && (_bmp.getWidth() != sizeX || _bmp.getHeight() != sizeY)){
            release();
        }
        if(_bmp == null){
            _bmp = MemoryManager.instance.CreateBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
            _can = new Canvas(_bmp);
        }
    }
    
    public Bitmap getBitmap(){
        return _bmp;
    }
    
    public Canvas getCanvas(){
        return _can;
    }
    
    public void drawDrawable(Drawable d, Boolean clearColors){
        // With clearColors set, the whole bitmap is erased to transparent before drawing, so
        // earlier content does not show through.
        if(clearColors) _bmp.eraseColor(Color.TRANSPARENT);
        d.setBounds(0, 0, _bmp.getWidth(), _bmp.getHeight());
        d.draw(_can);
    }
    
    /**
     * Nulling both fields lets ensureBitmap allocate again, and a second call does nothing.
     */
    public void release() {
        if(_bmp != null && !_bmp.isRecycled()) {
            _bmp.recycle();
            _bmp = null;
            _can = null;
        }
    }
    
}
