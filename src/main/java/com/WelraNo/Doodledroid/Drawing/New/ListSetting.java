/*
 * Keeps a list of selectable items that subclasses fill in their constructors, with lookup by Id
 * and a current selection.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ListSetting<T extends ListSettingItem> extends UserSetting
{
	protected List<T> _settings = new ArrayList<T>();
	private T _selection;
	
	public List<T> GetSettings()
	{
		return _settings;
	}
	
	public T GetItemById(int id)
	{
		for(T item : GetSettings())
		{
			if(item.Id == id)
				return item;
		}
		
		return null;
	}
	
	public T GetSelection()
	{
		return _selection;
	}
	
	public void SetSelection(int selection)
	{
		// An id that matches no item sets the selection to null, and with duplicate ids the first
		// match wins.
		_selection = GetItemById(selection);
	}
	
	public boolean showAdd()
	{
		return false;
	}
	
	public void doAdd(Context context)
	{
		//stub
	}
}
