/*
 * Keeps the undo and redo history of a drawing as a list of message groups and rebuilds the
 * visible canvas from that list. Each recorded action is applied to the drawing bundle and
 * appended to the current group; a drawing-end message closes the group. Once more than
 * MaxHistorySize groups exist, the oldest group is drawn into the undo bundle, which serves as the
 * baseline bitmap. Undo and Redo move undoPosition, then clear the canvas, draw the baseline and
 * replay the groups up to that position. After each change, whether undo and redo are available is
 * broadcast through BroadcastMessageHub.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolFill;
import com.WelraNo.Doodledroid.Drawing.Utilities.AsyncCanvasBundle;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;

import java.util.ArrayList;

public class ActionHistoryManager implements ActionHistoryManagerInterface {
    /**
     * Groups ordered from oldest to newest; only the last group can still be open (not
     * Terminated).
     */
    protected ArrayList<ActionMessageGroup> historicalMessages;
    protected CanvasBundle drawingBundle;
    /**
     * Baseline bitmap holding the result of every evicted group; each undo or redo replay draws it
     * first.
     */
    protected AsyncCanvasBundle undoBundle;
    protected Bitmap firstUndoStepBitmap;
    protected Canvas firstUndoStepCanvas;
    protected Paint firstUndoStepPaint;
    /**
     * Index of the last group drawn on the canvas. Groups after it can be redone, and they are
     * discarded as soon as a new action is recorded.
     */
    protected int undoPosition;
    /**
     * Snapshot of the drawing bundle's settings, taken before an undo or redo replay and reapplied
     * before the next recorded action; null when nothing is pending.
     */
    protected ActionMessageGroup currentSettings;
    private final int STATE_UNDOING = -1;
    private final int STATE_REDOING = -1;
    private Context context;
    protected String viewId;
    /**
     * Number of groups kept before the oldest is merged into the baseline.
     */
    protected int MaxHistorySize = 2;
    protected boolean FastFirstUndo = false;

    public ActionHistoryManager(Context context, CanvasBundle drawingBundle, CanvasBundle undoBundle, String viewId, int maxHistory, boolean performFirstUndo) {
        this.context = context;
        this.viewId = viewId;
        this.drawingBundle = drawingBundle;
        this.undoBundle = new AsyncCanvasBundle(undoBundle);
        this.MaxHistorySize = maxHistory;
        this.FastFirstUndo = false;

        this.historicalMessages = new ArrayList<ActionMessageGroup>();
    }

    public ActionHistoryManager(Context context, String viewId, int maxHistory, boolean performFirstUndo) {
        this(context,
                new CanvasBundle(context, "drawingBundle"),
                new CanvasBundle(context, "undoBundle"),
                viewId,
                maxHistory,
                performFirstUndo);
    }

    /**
     * Resizes both bundles and then posts the undo and redo state. The first-undo bitmap is
     * created only when FastFirstUndo is set and no such bitmap exists yet, and its paint uses SRC
     * so drawing replaces pixels instead of blending with them.
     */
    @Override
    public void setSize(final int w, final int h) {
        drawingBundle.setSize(w, h);
        undoBundle.setSize(w, h);
        if(FastFirstUndo && firstUndoStepBitmap == null) {
            firstUndoStepBitmap = MemoryManager.instance.CreateBitmap(w, h, Bitmap.Config.ARGB_8888);
            firstUndoStepCanvas = new Canvas(firstUndoStepBitmap);
            firstUndoStepPaint = new Paint();
            firstUndoStepPaint.setStyle(Paint.Style.FILL);
            firstUndoStepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        SetUndoRedoState();
    }


    /**
     * Refills the history from the drawing bundle's current settings, so the first group starts
     * with the tool state that is already in force.
     */
    private void initActionHistory() {
        historicalMessages.clear();
        currentSettings = null;
        for (ActionMessage msg : drawingBundle.getAllSettings(false).Messages) {
            AddActionHistory(msg);
        }
    }

    @Override
    public Rect getInvalidationRect() {
        return drawingBundle.getInvalidationRect();
    }

    @Override
    public void DoAction(ActionMessage action) {
        ActionMessage previousActionMessage;

        // Undo, Redo, Initialize, BackgroundColor, ClearState and Menu_Item are handled without
        // being added to the history; only messages reaching the default branch are recorded.
        switch(action.id) {
            case ActionMessage.ActionMessageType.Undo:
                Undo();
                break;

            case ActionMessage.ActionMessageType.Redo:
                Redo();
                break;

            case ActionMessage.ActionMessageType.Initialize:
                //drawn on both bundles, then history and bitmaps are reset
                drawingBundle.DoAction(action);
                undoBundle.doAction(action);
                Initialize();
                undoBundle.clearBitmap();
                drawingBundle.ClearBitmap();
                break;

            case ActionMessage.ActionMessageType.BackgroundColor:
                // The background color goes to the shared DrawingData and to both bundles, so a
                // replay that starts from the baseline keeps the same background.
                DrawingData.getInstance().BackgroundColor = ActionMessage.ToColor(action);
                drawingBundle.DoAction(action);
                undoBundle.doAction(action);
                break;

            case ActionMessage.ActionMessageType.ClearState:
                clearState();
                break;

            case ActionMessage.ActionMessageType.Menu_Item: //ignored
                break;

            default:
                //apply pending settings before executing this action
                CommitCurrentSettings();

                //broadcast a working state while the fill tool finishes its drawing
                if(drawingBundle.getActiveDrawingTool() instanceof DrawingToolFill && ActionMessage.ActionMessageType.IsDrawingEndMessage(action) && action.id != ActionMessage.ActionMessageType.Clear) {
                    // A working-state message set to true is posted before the fill runs and the
                    // same message set to false after it returns; Clear messages are excluded.
                    ActionMessage msg = new ActionMessage(ActionMessage.ActionMessageType.Notify_Tool_Working_state);
                    msg.body.putBoolean("WORKING_STATE", true);
                    msg.Verb = ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED;
                    BroadcastMessageHub.getInstance().post(msg);

                    previousActionMessage = drawingBundle.DoAction(action);

                    msg.body.putBoolean("WORKING_STATE", false);
                    BroadcastMessageHub.getInstance().post(msg);
                }
                else
                    previousActionMessage = drawingBundle.DoAction(action);

                // When the bundle returns an earlier message, it is recorded before the action
                // itself, so a replay applies both in the same order.
                if(previousActionMessage != null) {
                    AddActionHistory(previousActionMessage);
                }

                AddActionHistory(action);

                break;
        }
    }

    private void Initialize() {
        DoodleManager.Log("AHM", "initializing", DoodleManager.LOG_COURSE);

        if(firstUndoStepCanvas != null)
            firstUndoStepCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // Position 0 is a starting value only; AddActionHistory sets undoPosition again for each
        // message that initActionHistory records.
        undoPosition = 0;
        initActionHistory();
    }

    private void CommitCurrentSettings() {
        //replay the pending settings messages, if any
        ActionMessageGroup lastSettings = currentSettings;
        if (lastSettings != null) {
            // The field is cleared before the replay, so the nested DoAction calls, which call
            // this method again, find nothing pending and do not recurse.
            currentSettings = null;
            for (ActionMessage msg : lastSettings.Messages) {
                DoAction(msg);
            }
        }
    }

    @Override
    public IDrawingToolEngine GetActiveDrawingTool(Boolean commitSettings) {
        if(commitSettings)
            CommitCurrentSettings();
        return drawingBundle.getActiveDrawingTool().GetEngine();
    }

    private void AddActionHistory(ActionMessage message) {
        // Discards the redo branch. Example: with 4 groups and undoPosition 1, groups 3 and 2 are
        // removed and 2 groups remain.
        while (undoPosition < historicalMessages.size() - 1) {
            historicalMessages.remove(historicalMessages.size() - 1);
        }


        ActionMessageGroup group = getCurrentGroup();
        // A new group starts when the history is empty or when the last group is already closed.
        if (group == null || group.Terminated) {
            group = new ActionMessageGroup();
            historicalMessages.add(group);
        }

        //a drawing end closes the group; the oldest group beyond the limit goes into the undo baseline
        if (ActionMessage.ActionMessageType.IsDrawingEndMessage(message)) {
            group.Terminated = true;
            // Example with MaxHistorySize 2: when a third group closes, group 0 is removed. Its
            // setting messages are copied to the front of the new first group if that group lacks
            // a message with the same id, or lacks any tool message when the setting is a tool
            // message. The evicted group is then drawn into the baseline, so a replay from the
            // baseline keeps the same settings.
            if (historicalMessages.size() > MaxHistorySize) {
                ActionMessageGroup evictedGroup = historicalMessages.get(0);

                historicalMessages.remove(evictedGroup);
                ActionMessageGroup firstGroup = historicalMessages.get(0);

                // Walking backwards while inserting at index 0 keeps the copied messages in their
                // original order.
                for (int x = evictedGroup.Messages.size()-1; x >= 0; x--) {
                    ActionMessage m = evictedGroup.Messages.get(x);
                    if(ActionMessage.ActionMessageType.IsSettingMessage(m)) {
                        if((ActionMessage.ActionMessageType.IsToolMessage(m) && !firstGroup.hasAToolMessage())
                                || !firstGroup.hasA(m.id))
                            firstGroup.Messages.add(0, m);
                    }
                }

                undoBundle.doAction(evictedGroup);
            }

            SetUndoRedoState();
        }

        // After any new group is added, this points at the last group, which is the one receiving
        // the message.
        undoPosition = historicalMessages.size() - 1;
        group.Messages.add(message);
    }

    private ActionMessageGroup getCurrentGroup() {
        ActionMessageGroup group = null;
        if (historicalMessages.size() > 0)
            group = historicalMessages.get(historicalMessages.size() - 1);
        return group;
    }

    /**
     * Undo is allowed down to position -1, where a replay draws only the baseline. At position 0
     * it is refused while the last group is still open.
     */
    private boolean CanUndo() {
        if (undoPosition == 0) {
            ActionMessageGroup group = getCurrentGroup();
            if(group != null && !group.Terminated)
                return false;
        }
        return undoPosition >= 0;
    }

    private void Undo() {
        if (CanUndo()) {
            undoPosition--;
            SetUndoRedoState(STATE_UNDOING, CanRedo() ? 1 : 0);
        }
        // The canvas is rebuilt even when nothing could be undone; commitUndoChange then posts the
        // recomputed state a second time.
        commitUndoChange();
    }

    private boolean CanRedo() {
        // Redo is available while groups remain after undoPosition.
        return undoPosition < historicalMessages.size() - 1;
    }

    private void Redo() {
        if (CanRedo()) {
            undoPosition++;
            SetUndoRedoState(CanUndo() ? 1 : 0, STATE_REDOING);
        }
        commitUndoChange();
    }

    private void commitUndoChange() {
        DoodleManager.Log("AHM", "UndoPosition: " + undoPosition, DoodleManager.LOG_MEDIUM);
        // The snapshot is taken only if none is pending, so repeated undos keep the settings
        // captured before the first replay.
        if(currentSettings == null)
            currentSettings = drawingBundle.getAllSettings(false);


        // Clear goes straight to the bundle rather than through DoAction, so it is not added to
        // the history.
        drawingBundle.DoAction(new ActionMessage(ActionMessage.ActionMessageType.Clear));

        //redraw from the baseline and replay history up to the undo position
        drawingBundle.DrawBitmap(undoBundle.getBitmap());
        // The loop is inclusive: it replays groups 0 through undoPosition, and none at all when
        // the position is -1.
        for (int x = 0; x <= undoPosition; x++) {
            ActionMessageGroup group = historicalMessages.get(x);
            drawingBundle.DoAction(group);
        }

        SetUndoRedoState();
    }

    @Override
    public boolean getIsDirty() {
        return drawingBundle.getIsDirty();
    }

    @Override
    public void setIsDirty(boolean val) {
        drawingBundle.setIsDirty(val);
    }

    @Override
    public CanvasBundle getDrawingBundle() {
        return drawingBundle;
    }

    @Override
    public void loadBitmap(Bitmap bmp) {
        // Resets the history and draws the bitmap into both bundles, making it the new baseline.
        // The bitmap is then recycled, so the caller must not use it afterwards.
        Initialize();
        drawingBundle.DrawBitmap(bmp);
        undoBundle.drawBitmap(bmp);
        bmp.recycle();
    }

    private void clearState() {
        DoodleManager.Log("AHM", "clearing state", DoodleManager.LOG_COURSE);
        // Removes these files from the app's private storage; a file that does not exist is
        // skipped, because deleteFile just returns false.
        context.deleteFile("undohistory.xml");
        context.deleteFile("undobaseline.bmp");
        context.deleteFile("fundo.bmp");
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        // Only the dirty flag is stored; the history itself is not persisted.
        editor.putBoolean("DIRTY", getIsDirty());
    }

    @Override
    public void load(SharedPreferences settings) {
        Initialize();
        boolean dirty = settings.getBoolean("DIRTY", false);
        drawingBundle.setIsDirty(dirty);
    }


    private void SetUndoRedoState() {
        SetUndoRedoState(CanUndo() ? 1 : 0, CanRedo() ? 1 : 0);
    }

    /**
     * 1 means available and 0 unavailable; Undo and Redo also pass their STATE constants here.
     */
    private void SetUndoRedoState(int undoState, int redoState) {
        ActionMessage am = new ActionMessage(ActionMessage.ActionMessageType.Notify_Undo_State);
        am.body.putInt("UNDO_STATE", undoState);
        am.body.putInt("REDO_STATE", redoState);
        am.Verb = ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED;

        BroadcastMessageHub.getInstance().post(am);
    }

    @Override
    public void release() {
        // Frees the bundles and the first-undo bitmap and sets the history to null, so the manager
        // must not be used after this call.
        if(drawingBundle != null) {
            drawingBundle.release();
        }
        if(firstUndoStepBitmap != null) {
            firstUndoStepBitmap.recycle();
            firstUndoStepBitmap = null;
        }
        firstUndoStepCanvas = null;
        firstUndoStepPaint = null;
        historicalMessages = null;
        if(undoBundle != null)
        {
            undoBundle.release();
        }
    }
}
