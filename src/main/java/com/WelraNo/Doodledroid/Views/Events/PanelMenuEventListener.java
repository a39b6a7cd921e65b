/*
 * Callbacks for panel menu clicks by item id and for setting changes sent as ActionMessages.
 */
package com.WelraNo.Doodledroid.Views.Events;

import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public interface PanelMenuEventListener {
    
	void panelMenuItemClicked(int itemId);
	
	void panelSettingChanged(ActionMessage message);

}
