/*
 * Keeps a drawing canvas and its undo history in step by sending each action message to the canvas
 * bundle, the undo stack, or both. The constructor makes the bundle and setSize makes the undo
 * stack, so setSize must run before undo, redo or any drawing-end message, because those
 * dereference the stack with !!. When a drawing-end message finishes, the region the bundle
 * reports as last drawn is pushed onto the stack. Undo and redo clear the bundle and paint the
 * rebuilt bitmap back onto it. After pushes, undos, redos and resets, undo and redo availability
 * is broadcast on the message hub.
 */
package com.WelraNo.Doodledroid.Drawing

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect

import com.WelraNo.Doodledroid.DoodleManager
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolFill
import com.WelraNo.Doodledroid.Messaging.ActionMessage
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub

class ActionHistoryManager2 : ActionHistoryManagerInterface {
    /**
     * The dirty flag lives on the bundle, so save and load read and write the bundle's value.
     */
    override fun getIsDirty(): Boolean = drawingBundle.isDirty

    override fun setIsDirty(dirty: Boolean) {
        drawingBundle.isDirty = dirty
    }

    override fun getInvalidationRect(): Rect = drawingBundle.invalidationRect

    private var undoStack: UndoStack? = null
    /**
     * Patches kept before the oldest is flattened into the stack's base; with 20, the 21st stroke
     * bakes in the first, which can then no longer be undone.
     */
    private val MAX_UNDO_STEPS = 20

    private lateinit var context : Context
    private lateinit var drawingBundle : CanvasBundle
    private lateinit var viewId : String

    constructor( context: Context , viewId : String){
        this.context = context;
        drawingBundle = CanvasBundle(context, "drawingBundle");
        this.viewId = viewId;
    }

    override fun setSize(w: Int, h: Int){
        drawingBundle.setSize(w, h);
        // Each resize builds a new stack sized w by h, dropping all earlier history.
        undoStack = UndoStack(w, h, MAX_UNDO_STEPS);
    }

    override fun DoAction(msg: ActionMessage?) {
        when (msg!!.id) {
            // clears the canvas and resets the undo history
            ActionMessage.ActionMessageType.BackgroundColor, ActionMessage.ActionMessageType.Initialize -> {
                drawingBundle.DoAction(msg);
                drawingBundle.ClearBitmap();
                initialize(drawingBundle.GetBitmap());
            }
            // lets the bundle handle the message, then resets the undo history to its bitmap
            ActionMessage.ActionMessageType.Clear -> {
                drawingBundle.DoAction(msg);
                initialize(drawingBundle.GetBitmap());
            }
            ActionMessage.ActionMessageType.Undo -> undo()
            ActionMessage.ActionMessageType.Redo -> redo()
            ActionMessage.ActionMessageType.Menu_Item -> {
            }
            ActionMessage.ActionMessageType.ClearState -> clearState()
            else -> {
                // with the fill tool, the working state is broadcast around the final drawing step
                if ((drawingBundle.activeDrawingTool is DrawingToolFill)
                        && ActionMessage.ActionMessageType.IsDrawingEndMessage(msg)
                        && msg.id != ActionMessage.ActionMessageType.Clear) {
                    // One message object is posted twice, true before the fill runs and false
                    // after, so listeners can show a busy state while it runs.
                    val workingStateMessage = ActionMessage(ActionMessage.ActionMessageType.Notify_Tool_Working_state)
                    workingStateMessage.body.putBoolean("WORKING_STATE", true)
                    workingStateMessage.Verb = ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED
                    BroadcastMessageHub.getInstance().post(workingStateMessage)
                    drawingBundle.DoAction(msg)
                    workingStateMessage.body.putBoolean("WORKING_STATE", false)
                    BroadcastMessageHub.getInstance().post(workingStateMessage)
                } else {
                    drawingBundle.DoAction(msg)
                }
                if (ActionMessage.ActionMessageType.IsDrawingEndMessage(msg)) {
                    // A null region means nothing was recorded, so the method returns without
                    // touching history or broadcasting.
                    val undoStackItem:UndoStackItem? = drawingBundle.lastDrawnRegion;
                    if(undoStackItem == null)
                        return;
                    undoStack!!.addItem(undoStackItem);
                    setUndoRedoState();
                }
            }
        }
    }

    override fun GetActiveDrawingTool(commitCurrentSettings:Boolean?): IDrawingToolEngine {
        return drawingBundle.activeDrawingTool!!.GetEngine();
    }

    override fun getDrawingBundle(): CanvasBundle = drawingBundle;

    fun initialize(bitmap: Bitmap?){
        DoodleManager.Log("AHM", "initializing", DoodleManager.LOG_COURSE);
        // Before setSize there is no stack, so this only logs.
        if (undoStack != null) {
            undoStack!!.clear(bitmap);
            setUndoRedoState();
        }
    }

    override fun loadBitmap(bmp: Bitmap?) {
        initialize(bmp);
        // initialize has already copied bmp into the stack's base, so it can be recycled once
        // drawn; a null bitmap only resets history.
        if(bmp!= null){
            drawingBundle.DrawBitmap(bmp);
            bmp.recycle();
        }
    }

    fun undo(){
        val bitmap: Bitmap? = undoStack!!.undo();
        if(bitmap != null){
            // Clear goes straight to the bundle, not through DoAction, so history is not reset;
            // the returned bitmap is the stack's shared buffer and is only drawn, not kept.
            drawingBundle.DoAction(ActionMessage(ActionMessage.ActionMessageType.Clear));
            drawingBundle.DrawBitmap(bitmap);
            setUndoRedoState();
        }
    }

    fun redo(){
        val bitmap: Bitmap? = undoStack!!.redo();
        if(bitmap != null){
            drawingBundle.DoAction(ActionMessage(ActionMessage.ActionMessageType.Clear));
            drawingBundle.DrawBitmap(bitmap);
            setUndoRedoState();
        }
    }

    private fun setUndoRedoState(){
        var msg = ActionMessage(ActionMessage.ActionMessageType.Notify_Undo_State);
        msg.body.putInt("UNDO_STATE", if (undoStack!!.canUndo()) 1 else 0);
        msg.body.putInt("REDO_STATE", if(undoStack!!.canRedo()) 1 else 0);
        msg.Verb = ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED;
        BroadcastMessageHub.getInstance().post(msg);
    }

    fun clearState(){
    }

    /**
     * Only the dirty flag is persisted; load starts an empty history with initialize(null).
     */
    override fun save(editor: SharedPreferences.Editor?) {
        editor!!.putBoolean("DIRTY", getIsDirty());
    }

    override fun load(prefs: SharedPreferences?){
        initialize(null);
        val dirty: Boolean = prefs!!.getBoolean("DIRTY", false);
        setIsDirty(dirty);
    }
    override fun release(){
        drawingBundle.release();
        if(undoStack != null)
            undoStack!!.release();
    }
}
