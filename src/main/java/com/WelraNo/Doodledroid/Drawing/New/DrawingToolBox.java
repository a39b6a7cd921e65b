/*
 * Holds one instance of each drawing tool, keyed by tool id, and tracks which tool is selected.
 * Selecting through GetTool shelves the previous tool's engine and unshelves the new one. Color
 * changes are written into each tool's matching user setting, and only the selected engine is told
 * to reapply. Save and Load persist the selected id and every tool's settings.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;

import java.util.Collection;
import java.util.HashMap;

public class DrawingToolBox {
	
	//tool identifiers
	public static final int TOOL_BRUSH = 0;
	public static final int TOOL_ERASER = 1;
	public static final int TOOL_PENCIL = 2;
	public static final int TOOL_CALLIGRAPHY = 3;
	public static final int TOOL_CRAYON = 4;
	public static final int TOOL_SMUDGE = 5;
	public static final int TOOL_FILL = 6;
	
	//tool collections
	public HashMap<Integer, DrawingTool> Tools = new HashMap<Integer, DrawingTool>();	

    private DrawingTool _selectedTool = null;

	public DrawingToolBox(Context context)
	{
		// TOOL_BRUSH is served by the stamp-based DrawingToolBrush2.
		Tools.put(TOOL_BRUSH, new DrawingToolBrush2(context, TOOL_BRUSH));
        Tools.put(TOOL_PENCIL, new DrawingToolPencil(context, TOOL_PENCIL));
        Tools.put(TOOL_CALLIGRAPHY, new DrawingToolCalligraphy(context, TOOL_CALLIGRAPHY));
        Tools.put(TOOL_CRAYON, new DrawingToolCrayon(context, TOOL_CRAYON));
        Tools.put(TOOL_ERASER, new DrawingToolEraser(context, TOOL_ERASER));
        Tools.put(TOOL_SMUDGE, new DrawingToolSmudge(context, TOOL_SMUDGE));
        Tools.put(TOOL_FILL, new DrawingToolFill(context, TOOL_FILL));
	}

	public DrawingTool GetTool(Integer toolId) {
        // Selecting the current tool again shelves and then unshelves the same engine.
        if(_selectedTool != null) {
            _selectedTool.GetEngine().Shelve();
        }

	    DrawingTool result = Tools.get(toolId);

	    result.GetEngine().Unshelve();

	    _selectedTool = result;

		return result;
	}

    /**
     * Scans Tools in order and returns the first tool whose settings id matches, or null.
     */
    public DrawingTool FindBySettingId(Integer settingsId) {
        Collection<DrawingTool> tools = this.Tools.values();

        for(DrawingTool tool: tools) {
            if(tool.GetSettings().id == settingsId) {
                return tool;
            }
        }

        return null;
    }

	public DrawingTool GetSelectedTool()
    {
        return _selectedTool;
    }

	public void SetDrawColor(int colorInt)
	{
		Collection<DrawingTool> tools = this.Tools.values();
		
		for(DrawingTool tool : tools)
		{
			ColorSetting setting = (ColorSetting)tool.GetSettings().FindUserSettingByType(ColorSetting.class);
			
			if(setting != null)
			{
				// Tools without a ColorSetting are skipped. The rest get the color in their user
				// settings and then ApplyUserSettings, and only the selected tool also gets the
				// engine call.
				setting.Color = colorInt;
				tool.GetSettings().ApplyUserSettings();
				
				//if tool is selected, send new settings back to engine
				if(tool == this._selectedTool)
				{
					tool.GetEngine().ApplySettings();
				}
			}
		}
	}
	
	public int GetDrawColor()
	{
		Collection<DrawingTool> tools = this.Tools.values();
		int colorInt = Color.BLACK;
		ColorSetting setting;
		
		// Returns the first ColorSetting found in HashMap order, which is unspecified, or black
		// when no tool has one. Tools agree on the value only after SetDrawColor has written them
		// all.
		for(DrawingTool tool : tools)
		{
			setting = (ColorSetting)tool.GetSettings().FindUserSettingByType(ColorSetting.class);
			
			if(setting != null)
			{
				colorInt = setting.Color;
				break;
			}
		}
		
		return colorInt;
	}
	
	public void SetBackgroundColor(int colorInt)
	{
		Collection<DrawingTool> tools = this.Tools.values();
		
		for(DrawingTool tool : tools)
		{
			BGColorSetting setting = (BGColorSetting)tool.GetSettings().FindUserSettingByType(BGColorSetting.class);
			
			if(setting != null)
			{
				setting.Color = colorInt;
				tool.GetSettings().ApplyUserSettings();
				
				//if tool is selected, send new settings back to engine
				if(tool == this._selectedTool)
				{
					tool.GetEngine().ApplySettings();
				}
			}
		}
	}
	
	public void Save(SharedPreferences.Editor editor)
	{
		// Needs a selected tool, so GetTool or Load must run before Save.
		editor.putInt("SELECTED_TOOL", this._selectedTool.GetId());

		Collection<DrawingTool> tools = this.Tools.values();
		
		for(DrawingTool tool : tools)
		{
			tool.GetSettings().Save(editor);
		}
	}

    public void Load(SharedPreferences prefs)
    {
        // Selects the saved tool first, using TOOL_BRUSH when the key is absent, and then loads
        // every tool's settings.
        this.GetTool(prefs.getInt("SELECTED_TOOL", TOOL_BRUSH));

        Collection<DrawingTool> tools = this.Tools.values();

        for (DrawingTool tool : tools) {
            tool.GetSettings().Load(prefs);
        }
    }
	
	public void release()
	{
		Collection<DrawingTool> tools = this.Tools.values();
		
		for(DrawingTool tool : tools)
		{
			tool.release();
		}
	}

	public ActionMessageGroup GetAllSettings()
    {
        ActionMessageGroup messageGroup = new ActionMessageGroup();
        DrawingTool selectedTool = GetSelectedTool();

        // Adds every unselected tool first and the selected tool last, so the selected tool's
        // message ends the group. With nothing selected, all tools are added.
        for (DrawingTool tool : this.Tools.values()) {
            if(tool != selectedTool) {
                messageGroup.Messages.add(tool.GetSettings().toActionMessage());
            }
        }

        if(selectedTool != null) {
            messageGroup.Messages.add(selectedTool.GetSettings().toActionMessage());
        }

        return messageGroup;
    }
}
