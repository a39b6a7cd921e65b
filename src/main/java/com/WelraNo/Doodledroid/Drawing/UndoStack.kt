/*
 * Rebuilds earlier canvas states from a base bitmap plus a list of region patches. Each patch is
 * drawn at its offset in SRC mode, so it replaces pixels outright. undoPosition counts the newest
 * patches currently undone; undo and redo move it, then composite the base and the remaining
 * patches into one reused buffer. Adding a patch first discards undone ones, and a full list
 * paints its oldest patch into the base.
 */
package com.WelraNo.Doodledroid.Drawing

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import com.WelraNo.Doodledroid.BitmapWrapper

internal class UndoStack(private var width: Int, private var height: Int, private var maxUndoSize: Int) {

    private val srcPaint: Paint
    /* Layers start from oldest to newest. */
    private val undoItems: ArrayList<UndoStackItem> = ArrayList()
    /**
     * Stays between 0 and undoItems.size; 0 means nothing is undone.
     */
    private var undoPosition = 0
    private val background= BitmapWrapper(width, height)
    private val buffer = BitmapWrapper(width, height)

    init {
        srcPaint = Paint()
        srcPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    }

    fun addItem(item: UndoStackItem) {
        commit()
        // With 20 of 20 stored, patch 0 is merged into background, so rebuilt images are
        // unchanged.
        if (undoItems.size == maxUndoSize) {
            val deleted = undoItems.removeAt(0)
            background.canvas.drawBitmap(deleted.bitmap, deleted.x.toFloat(), deleted.y.toFloat(), srcPaint)
            deleted.bitmap.recycle()
        }
        undoItems.add(item)
    }

    fun undo(): Bitmap? {
        if (!canUndo()) return null
        undoPosition++
        return applyUndo()
    }

    fun redo(): Bitmap? {
        if (!canRedo()) return null
        undoPosition--
        return applyUndo()
    }

    fun canUndo(): Boolean {
        return undoItems.size > undoPosition
    }

    fun canRedo(): Boolean {
        return undoPosition > 0
    }

    fun clear(bmp:Bitmap?){
        while (undoItems.size > 0) {
            val deleted = undoItems.removeAt(0)
            deleted.bitmap.recycle()
        }
        undoPosition = 0
        if(bmp != null) {
            background.canvas.drawBitmap(bmp, 0f, 0f, srcPaint)
        }
    }

    fun release(){
        clear(null);
        background.release();
    }

    fun commit() {
        // Undone patches are the last undoPosition entries, so popping that many from the end
        // removes exactly them.
        while (undoPosition > 0) {
            undoItems.removeAt(undoItems.size - 1).bitmap.recycle()
            undoPosition--
        }
    }

    private fun applyUndo(): Bitmap {
        buffer.canvas.drawBitmap(background.bitmap, 0f, 0f, srcPaint)
        // E.g. 3 patches with undoPosition 1 gives upperBound 1, drawing patches 0 and 1; with all
        // undone it is -1 and only background is copied.
        val upperBound = undoItems.size - 1 - undoPosition
        var i = 0
        if (upperBound >= 0) do {
            val item = undoItems.get(i++)
            val src = Rect(0, 0, item.bitmap.width, item.bitmap.height)
            val dest = Rect(item.x, item.y, item.x + item.bitmap.width, item.y + item.bitmap.height)
            buffer.canvas.drawBitmap(item.bitmap, src, dest, srcPaint)
        } while (i - 1 != upperBound)
        return buffer.getBitmap()
    }
}
