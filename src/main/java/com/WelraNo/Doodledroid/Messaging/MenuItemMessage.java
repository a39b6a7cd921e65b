/*
 * Packs a menu item id into a Menu_Item message under the "ItemId" key with the VERB_ITEM_SELECTED
 * verb, and reads that key back.
 */
package com.WelraNo.Doodledroid.Messaging;

public class MenuItemMessage implements IActionMessageProvider
{
	public int ItemId;
	
	public MenuItemMessage(int itemId)
	{
		ItemId = itemId;
	}
	
	@Override
	public ActionMessage toActionMessage()
	{
		ActionMessage m = new ActionMessage(ActionMessage.ActionMessageType.Menu_Item);
		m.body.putInt("ItemId", ItemId);
		m.Verb = ActionMessage.Verbs.VERB_ITEM_SELECTED;
		return m;
	}

	@Override
	public void fromActionMessage(ActionMessage message)
	{
		this.ItemId = message.body.getInt("ItemId");
	}

}
