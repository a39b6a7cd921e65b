/*
 * Keeps two lists of favorites, colors and tools, built from ActionMessage settings, and shows
 * each one as a 48dp image button in one of two inflated LinearLayouts. Add, Remove and RemoveAll
 * change a list, broadcast whether any favorites remain, and then call refresh, which brings the
 * buttons in line with the lists. Favorites are matched by their settings' GetHashCode. init must
 * run before the other methods, because it creates the lists and finds the layouts. A tap passes
 * the favorite's settings to the listener, and a long press asks for confirmation before removing
 * it.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Favorites.Favorite;
import com.WelraNo.Doodledroid.Drawing.Favorites.Favorites;
import com.WelraNo.Doodledroid.Drawing.New.IPreviewGenerator;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class FavoritesView extends LinearLayout implements android.view.View.OnClickListener, android.view.View.OnLongClickListener{
	public interface FavoritesViewListener {
	  public void FavoriteSelected(ActionMessage settings);
	}

	private FavoritesViewListener listener;
	private Context context;

	private LinearLayout fvColorLayout;
	private LinearLayout fvToolLayout;

	private Favorites colorFavorites;
	private Favorites toolFavorites;

	//region Init
	public FavoritesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public FavoritesView(Context context, IPreviewGenerator previewGenerator) {
		super(context);
		this.context = context;

		// No listener is passed here, so taps reach no one unless init is called again with one.
		init(previewGenerator, null);
	}

	//endregion

	//region add rem
	public void Add(ActionMessage settings) {
		// Settings that are neither a color nor a tool are not stored, but availability is still
		// broadcast and the view refreshed.
		if (ActionMessage.ActionMessageType.IsColorMessage(settings)) {
			colorFavorites.addFavorite(settings);
		}
		else if (ActionMessage.ActionMessageType.IsToolMessage(settings)) {
			toolFavorites.addFavorite(settings);
		}

		NotifyFavoriteAvailability();

		refresh();
	}

	public void Remove(ActionMessage settings) {
		int hash = settings.GetHashCode();

		// The color list is searched first, and the tool list only when the color list has no
		// match.
		final Favorite foundColor = colorFavorites.FindByHash(hash);
		if (foundColor != null) {
			colorFavorites.Remove(foundColor);
		}
		else {
			final Favorite foundTool = toolFavorites.FindByHash(hash);
			if (foundTool == null) {
				return;
			}

			toolFavorites.Remove(foundTool);
		}

		NotifyFavoriteAvailability();

		refresh();
	}

	public void RemoveAll() {
		toolFavorites.RemoveAll();
		colorFavorites.RemoveAll();

		NotifyFavoriteAvailability();

		refresh();
	}

	private void NotifyFavoriteAvailability() {
		ActionMessage message = new ActionMessage(ActionMessage.ActionMessageType.Notify_Favorite_State);
		message.body.putBoolean("HAS_FAVORITES", HasAnyFavorites());
        message.Verb = 2;

		BroadcastMessageHub.getInstance().post(message);
	}

	public boolean HasAnyFavorites() {
		return colorFavorites.getSize() + toolFavorites.getSize() > 0;
	}
	//endregion

	//region Favorites contains
	public Favorite FindFavorite(ActionMessage settings) {
		int hash = settings.GetHashCode();

		Favorite foundColor = colorFavorites.FindByHash(hash);
		if (foundColor != null) {
			return foundColor;
		}

		return toolFavorites.FindByHash(hash);
	}

	public boolean ContainsFavorite(ActionMessage settings) {
		return FindFavorite(settings) != null;
	}

	//endregion

	//region Init
	public void init(IPreviewGenerator previewGenerator, FavoritesViewListener listener) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.favorites_layout, this, true);

	    colorFavorites = new Favorites("COLOR", previewGenerator);
		toolFavorites = new Favorites("TOOL", previewGenerator);

		setOrientation(LinearLayout.VERTICAL);

		this.listener = listener;

		fvToolLayout = (LinearLayout)findViewById(R.id.fvToolLayout);
		fvColorLayout = (LinearLayout)findViewById(R.id.fvColorLayout);
	}
	//endregion

	//region Load Save
	public void load(SharedPreferences sp) {
		// Loads only while both lists are empty, so a second call cannot duplicate favorites
		// already in memory.
		if (colorFavorites.getSize() + toolFavorites.getSize() == 0) {
			colorFavorites.load(sp);
			toolFavorites.load(sp);

			refresh();
		}

		NotifyFavoriteAvailability();
	}

	public void save(SharedPreferences.Editor editor) {
		colorFavorites.save(editor);
		toolFavorites.save(editor);
	}

	//endregion

	//region UI Control
	private void bindToView(Favorites items, LinearLayout envelope) {

		// add necessary views
		for (Iterator<Favorite> i = items.getIterator(); i.hasNext(); ) {
			Favorite f = i.next();
			if (envelope.findViewWithTag(f) == null) {
				// findViewWithTag compares tags with equals, so each Favorite gets at most one
				// button.
				envelope.addView(createImageButton(f.getIcon(), f));
			}
		}

		// remove unnecessary views
		ArrayList<View> toRemove = new ArrayList<View>();
		int subViewCount = envelope.getChildCount();
		for (int i = 0; i < subViewCount; i++) {
			View child = envelope.getChildAt(i);
			Favorite f = (Favorite)child.getTag();
			// A button stays only while its favorite's hash is still found in items.
			if (items.FindByHash(f.getSettings().GetHashCode()) == null)
				toRemove.add(child);
		}

		for (View view : toRemove) {
			envelope.removeView(view);
		}
	}

	public void refresh() {
		bindToView(colorFavorites, fvColorLayout);
		bindToView(toolFavorites, fvToolLayout);
	}

	public int getPreferredHeight() {

		// Fits the longer of the two lists at 48dp per button, the size createImageButton uses.
		return DoodleManager.dipToPx(Math.max(colorFavorites.getSize(), toolFavorites.getSize()) * 48);
	}

	//endregion

	//region Click
	@Override
	public void onClick(View v) {
		if (v instanceof ImageButton) {
			Favorite fv = (Favorite)v.getTag();
			if (listener != null)
				listener.FavoriteSelected(fv.getSettings());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		final Favorite favorite = (Favorite)v.getTag();

		DoodleManager.MakeConfirmDialog(context, R.drawable.ic_dialog_delete, "Delete this item?", "Delete", new Callable() {
			@Override
			public Object call() throws Exception {
				Remove(favorite.getSettings());
				return null;
			}
		}).show();

		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	//endregion

	//region ImageButton
	private ImageButton createImageButton(Bitmap bmp, Object tag) {
		ImageButton button = new ImageButton(context);
		button.setTag(tag);

		int length = DoodleManager.dipToPx(48);

		button.setLayoutParams(new ViewGroup.LayoutParams(length, length));
		button.setHapticFeedbackEnabled(true);
		button.setBackgroundResource(R.drawable.dd_button);

		int padding = DoodleManager.dipToPx(2);

		button.setMinimumHeight(length);
		button.setMinimumWidth(length);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(padding, padding, padding, padding);

		button.setOnClickListener(this);
		button.setOnLongClickListener(this);

		button.setImageBitmap(bmp);

		return button;
	}
	//endregion

}
