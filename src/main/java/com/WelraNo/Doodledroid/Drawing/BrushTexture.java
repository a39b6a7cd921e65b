package com.WelraNo.Doodledroid.Drawing;

import android.os.Bundle;

/**
 * Either a resource texture (ids set, path null) or a file texture (path set, all ids -1).
 */
public class BrushTexture {

	/**
	 * Gets the ID of the texture.
	 */
	public int getId() { return id; }
	/**
	 * Gets the id of the resource which contains this texture.
	 */
	public int getResourceId() { return resourceId; }
	/**
	 * Gets the id of a smaller version of the same texture, or -1 if there is none.
	 */
	public int getSmallResourceId() { return smallResourceId; }
	/**
	 * If the texture is loaded from storage, then its file path will be here.  For resource textures this is null.
	 */
	public String getPath() { return path; }
	
	private int id;
	private int resourceId;
	private int smallResourceId;
	private String path;
	
	public BrushTexture() {}
	
	public BrushTexture(int id, int resourceId) {
		this.id = id;
		this.resourceId = resourceId;
		this.smallResourceId = -1;
		path = null;
	}
	
	public BrushTexture(int id, int resourceId, int smallResourceId) {
		this.id = id;
		this.resourceId = resourceId;
		this.smallResourceId = smallResourceId;
		path = null;
	}
	
	public BrushTexture(String path) {
		this.id = -1;
		this.resourceId = -1;
		this.smallResourceId = -1;
		this.path = path;
	}
	
	public void copy(BrushTexture copyFrom) {
		this.id = copyFrom.id;
		this.resourceId = copyFrom.resourceId;
		this.smallResourceId = copyFrom.smallResourceId;
		this.path = copyFrom.path;
	}
	
	public String getTag() {
		// File textures share the id -1, so the path tells them apart.
		if (id==-1) return path;
		return String.valueOf(id);
	}
	
	public BrushTexture copy() {
		// The empty path is overwritten by copy.
		BrushTexture newBrushTexture = new BrushTexture("");
		newBrushTexture.copy(this);
		return newBrushTexture;
	}
	
	/**
	 * For syncing actions.  Only the id is written; the path is not saved.
	 */
	public void toBundle(Bundle bundle) {
		bundle.putInt("textureId", this.id);
	}
	
	/**
	 * A missing or unknown id falls back to the hd brush. The path always comes from the matched
	 * standard texture.
	 */
	public void fromBundle(Bundle bundle) {
		int incomingId = bundle.getInt("textureId", -1);
		for (BrushTexture t : StandardBrushTextures.getAll()) {
			if (t.id==incomingId) {
				copy(t);
				return;
			}
		}
		copy(StandardBrushTextures.getHd_brush());
	}
}
