package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//TODO: This is requiring a little too much understanding for swapping out bitmaps. Fix this.
public class StampTextureSetting extends ListSetting<StampTexture>{
	/**
	 * Static lists are shared by every instance. System textures load once, and custom textures
	 * reload on request.
	 */
	private static List<StampTexture> _systemTextures, _customTextures;
	
	public StampTextureSetting() {
		Init(false);
	}
	
	public void Init(boolean forceCustomReload) {
		//Populate system textures from raw resources
		if(_systemTextures == null) {
			ReadSystemTextures();
		}
		
		// A reload rebuilds the list from the brush directory, so custom ids are reassigned.
		if(_customTextures == null || forceCustomReload) {
			//read custom textures from the brush directory
			ReadCustom(20);
		}
	}
	
	public List<StampTexture> GetSettings() {
		List<StampTexture> returnList = new ArrayList<StampTexture>();
		returnList.addAll(_systemTextures);
		returnList.addAll(_customTextures);
		return returnList;
	}
	
	public StampTexture GetItemById(int id) {
		StampTexture setting = super.GetItemById(id);
		//fall back to a system texture if we can't find the one we want
		return setting == null ? _systemTextures.get(0) : setting;
	}
	
	/**
	 * This searches custom textures only and compares names ignoring case. It returns null when
	 * nothing matches, and _customTextures must already be loaded.
	 */
	public static StampTexture FindByFileName(String fileName) {
		StampTexture found = null;
		for(StampTexture s : _customTextures) {
			if(!(s instanceof FileBasedStampTexture)) continue;
			if(((FileBasedStampTexture)s).getSourceFileName().equalsIgnoreCase(fileName)) {
				found = s;		
				break;
			}
		}
		return found;
	}
	
	public void RemoveUserTexture(int textureId) {
		//if the texture is currently selected, set to another. 
		StampTexture selected = this.GetSelection();
		// The selection is moved first so it never refers to the removed texture.
		if(selected != null && selected.Id == textureId)
			this.SetSelection(_systemTextures.get(0).Id);

		if(_customTextures == null) {
			ReadCustom(20);
		}
		StampTexture toRemove = super.GetItemById(textureId);
		if(toRemove == null) return;
		
		//Since we are removing it, remove the file too. 
		_customTextures.remove(toRemove);
		// The source file is deleted so the texture does not come back on the next ReadCustom.
		File file = new File(((FileBasedStampTexture)toRemove).getSourceFileName());
		if(file.exists())
			file.delete();
	}
	
	private void ReadSystemTextures() {
		_systemTextures = new ArrayList<StampTexture>();
		int[] brushes = new int[]{R.raw.brush_1, R.raw.brush_2, R.raw.brush_3, R.raw.brush_4};
		for(int i = 0; i < brushes.length; i++) {
			// Each raw resource id also serves as the texture id.
			_systemTextures.add(FileBasedStampTexture.fromString(getSystemTextureJSON(brushes[i]), brushes[i], null));
		}
	}		
	
	public static String getSystemTextureJSON(int id) {
		byte[] buffer;
		try (InputStream stream = DoodleManager.resources.openRawResource(id)) {
			// The buffer is sized from available() and decoded with the platform default charset.
			// The method returns null on IOException.
			buffer = new byte[stream.available()];
			stream.read(buffer);
			return new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void ReadCustom(int baseId) {
		_customTextures = new ArrayList<StampTexture>();
		File brushDirectory = DoodleManager.getBrushDirectory();
		File[] textures = brushDirectory.listFiles();
		// A missing or unreadable directory leaves the custom list empty.
		if(textures == null) return;
		for(File f : textures) {
			// Ids start at baseId + 1, so 21 for a base of 20. listFiles has no guaranteed order,
			// so ids can differ between reloads. A file that does not load is left out.
			FileBasedStampTexture texture = FileBasedStampTexture.fromFile(f, ++baseId);
			if(texture != null)
				_customTextures.add(texture);
		}
	}

	private Bitmap getIcon() {
		return null;
	}

	@Override
	public boolean showAdd() {
		return true;
	}

	@Override
	public void doAdd(Context context) {
		BroadcastMessageHub.getInstance().post(new ActionMessage(ActionMessage.ActionMessageType.Make_Brush), ActionMessage.Verbs.VERB_APP_EVENT);
	}
	
}
