/*
 * One undo patch: a bitmap placed with its top-left corner at x, y.
 */
package com.WelraNo.Doodledroid.Drawing

import android.graphics.Bitmap

data class UndoStackItem public constructor(val bitmap: Bitmap , val x:Int, val y:Int)
