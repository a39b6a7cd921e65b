/*
 * Keeps up to ten favorite tool settings in the order they arrived, each with a preview icon, and
 * stores them in shared preferences as one XML string. addFavorite drops the oldest entry when the
 * queue is full, builds the icon through the preview generator, and appends the new entry. load
 * replays the saved messages through addFavorite, so icons are generated again and the ten-entry
 * cap still applies.
 */
package com.WelraNo.Doodledroid.Drawing.Favorites;

import android.content.SharedPreferences;

import com.WelraNo.Doodledroid.Drawing.New.IPreviewGenerator;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class Favorites {
	
	private String collectionName;
	private IPreviewGenerator previewGenerator;
	public final int MAX_FAVORITES = 10;
	private LinkedBlockingQueue<Favorite> favorites = new LinkedBlockingQueue<Favorite>(
			MAX_FAVORITES);
	
	
	public Favorites(String collectionIdentifier, IPreviewGenerator previewGenerator)
	{
		this.collectionName = collectionIdentifier;
		this.previewGenerator = previewGenerator;
	}

	public int getSize() {
		return favorites.size();
	}

	public Favorite addFavorite(ActionMessage newEntry) {

		// The head is the oldest entry, so adding an eleventh favorite evicts the first one added.
		if (favorites.size() == MAX_FAVORITES) {
			favorites.remove(); // removes head
		}

		Favorite newFav = new Favorite(newEntry);

		newFav.setIcon(previewGenerator.generatePreviewIcon(newEntry));

		favorites.add(newFav);

		return newFav;
	}
	
	public Iterator<Favorite> getIterator()
	{
		return favorites.iterator();
	}

	public void Remove(Favorite favorite)
	{
		favorites.remove(favorite);
	}

	public Favorite FindByHash(int hashCode)
	{
		// Returns the first, and so the oldest, entry whose stored hash matches, or null when none
		// does.
		for(Favorite f : this.favorites)
		{
			if(hashCode == f.GetHashCode())
			{
				return f;
			}
		}

		return null;
	}

	public void RemoveAll()
	{
		this.favorites.clear();
	}
	
	public void save(SharedPreferences.Editor editor)
	{
		ActionMessageGroup messageGroup = new ActionMessageGroup();
		Iterator<Favorite> iterator = this.favorites.iterator();
		
		while(iterator.hasNext())
		{
			Favorite fave = iterator.next();
			messageGroup.Messages.add(fave.getSettings());
		}
		
		// The key is FAVE_ followed by the collection name, and load must read the same key.
		editor.putString("FAVE_" + collectionName, messageGroup.ToXmlString());
	}
	
	public void load(SharedPreferences prefs)
	{
		// The queue is cleared before the early returns, so a missing key leaves the collection
		// empty.
		this.favorites.clear();
		
		//load each session save data
		String settingsKey = "FAVE_" + this.collectionName;
		
		if(prefs.contains(settingsKey) == false)
		{
			return;
		}
		
		String prefsMessages = prefs.getString(settingsKey, null);
		
		if(prefsMessages == null)
		{
			return;
		}
		
		ActionMessageGroup group = ActionMessageGroup.ReadFromXmlString(prefsMessages);
		Iterator<ActionMessage> messageIt = group.Messages.iterator();
		
		//populate local action message collection from preferences
		while(messageIt.hasNext())
		{
			this.addFavorite(messageIt.next());
		}

	}

}
