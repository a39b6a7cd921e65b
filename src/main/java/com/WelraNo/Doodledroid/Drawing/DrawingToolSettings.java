/*
 * Base class for per-tool settings. It holds the tool id, the drawing mode, flags for size,
 * texture, alpha and tolerance support, and a list of user settings that subclasses fill and read
 * back in ApplyUserSettings. _toActionMessage and _fromActionMessage copy these shared fields to
 * and from a message body, and subclass toActionMessage and fromActionMessage build on them. Save
 * and Load go through those subclass methods, with the id as text for the key, so id must match
 * between saving and loading.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.SharedPreferences;

import com.WelraNo.Doodledroid.Drawing.New.UserSetting;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.IActionMessageProvider;

import java.util.ArrayList;

public abstract class DrawingToolSettings implements IActionMessageProvider {

    public int SmallestSize = StandardBrushSizes.Small.id;
    public boolean QuickPreview = false;

    public int id;
    public int drawingMode;
    public boolean supportsSize;
    public boolean supportsTexture;
    public boolean supportsAlpha;
    public boolean supportsTolerance;

    protected ArrayList<UserSetting> _userSettings;

    /**
     * Capability interfaces for subclasses; for example, EraserSettings implements ISize and
     * FillSettings implements ITolerance.
     */
    public interface ISize
    {
        public void setSize(int size);
        public int getSize();
    }

    public interface ITexture
    {
        public void setTexture(BrushTexture texture);
        public BrushTexture getTexture();
    }

    public interface IAlpha
    {
        public void setAlpha(int alpha);
        public int getAlpha();
    }

    public interface ITolerance
    {
        public void setTolerance(int tolerance);
        public int getTolerance();
    }

    /**
     * Leaves every flag false, with an empty _userSettings list for the subclass to fill.
     */
    public DrawingToolSettings() { this._userSettings = new ArrayList<>(); }
    public DrawingToolSettings(int id, int drawingMode, boolean size, boolean texture, boolean alpha, boolean tolerance)
    {
        this.id = id;
        this.drawingMode = drawingMode;
        this.supportsSize = size;
        this.supportsTexture = texture;
        this.supportsAlpha = alpha;
        this.supportsTolerance = tolerance;
        this._userSettings = new ArrayList<>();
    }

    public ArrayList<UserSetting> GetUserSettings(){
        return _userSettings;
    }

    /**
     * Matches the exact runtime class, so an instance of a subclass of the requested type is not
     * found; returns the first match, or null when none matches or the list is empty.
     */
    public UserSetting FindUserSettingByType(Class type){
        for(UserSetting setting : _userSettings)
            if(setting.getClass() == type)
                return setting;
        return null;
    }

    public ActionMessage _toActionMessage()
    {
        ActionMessage msg = new ActionMessage();
        // These keys must match the ones read in _fromActionMessage; toolId is also read on its
        // own by GetToolIdFromMessage.
        msg.body.putInt("toolId",id);
        msg.body.putInt("drawingMode",drawingMode);
        msg.body.putBoolean("supportsSize",supportsSize);
        msg.body.putBoolean("supportsTexture",supportsTexture);
        msg.body.putBoolean("supportsAlpha",supportsAlpha);
        msg.body.putBoolean("supportsTolerance",supportsTolerance);
        msg.body.putInt("SmallestSize",SmallestSize);
        msg.body.putBoolean("QuickPreview",QuickPreview);
        return msg;
    }

    public static int GetToolIdFromMessage(ActionMessage msg)
    {
        // Returns -1 when the message has no toolId.
        return msg.body.getInt("toolId",-1);
    }

    public void _fromActionMessage(ActionMessage msg)
    {
        // Each field falls back to its current value, so a message that lacks a key leaves that
        // field unchanged.
        id = msg.body.getInt("toolId", id);
        drawingMode = msg.body.getInt("drawingMode", drawingMode);
        supportsSize = msg.body.getBoolean("supportsSize", supportsSize);
        supportsTexture = msg.body.getBoolean("supportsTexture", supportsTexture);
        supportsAlpha = msg.body.getBoolean("supportsAlpha", supportsAlpha);
        supportsTolerance = msg.body.getBoolean("supportsTolerance", supportsTolerance);
        SmallestSize = msg.body.getInt("SmallestSize",SmallestSize);
        QuickPreview = msg.body.getBoolean("QuickPreview", QuickPreview);
    }

    public void Save(SharedPreferences.Editor editor)
    {
        // Uses the subclass toActionMessage, so subclass fields are written too; Load passes the
        // same id text to ReadFromSharedPreferences.
        toActionMessage().WriteToEditor(editor, String.valueOf(id));
    }

    public void Load(SharedPreferences sp)
    {
        fromActionMessage(ActionMessage.ReadFromSharedPreferences(sp, String.valueOf(id)));
    }

    /**
     * Allows a tool to make live updates to it's actual setting in realtime based on the user settings
     */
    public abstract void ApplyUserSettings();
    @Override
    public abstract ActionMessage toActionMessage();
    @Override
    public abstract void fromActionMessage(ActionMessage msg);

    public void RefreshSettings() {

    }
}
