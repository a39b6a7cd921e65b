package com.WelraNo.Doodledroid.Gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.WelraNo.Doodledroid.App;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Repositories.FileRepository;

import java.io.File;

/**
 * Grid of saved drawing thumbnails. Tapping one returns its drawing's path as the "Path" extra
 * with RESULT_OK, and a long press offers Delete.
 */
public class Gallery extends Activity implements View.OnCreateContextMenuListener{
	private RecyclerView recycler;
	private GridLayoutManager layoutManager; 
	private GalleryImageAdapter adapter;

	/* track the gallery version to see if we need to sync thumbnails */
	private int localGalleryVersion = 0;
	/**
	 * Raising this rebuilds thumbnails once on each device at its next resume. After that, the
	 * stored GalleryVersion matches and no forced sync runs.
	 */
	private final int CURR_GALLERY_VERSION = 2;

	/* handles the progress dialog */
	private ProgressDialog pd;

	/* what position in the adapter we right-clicked on */
	private Integer contextPosition = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// register this activity as the app's main activity
		App.Companion.setMainActivity(this);
		setContentView(R.layout.gallery_view);
	}
	
	/* setup and configure the recycler view */
	private void setupRecycler(){
		/** Setup the recycler */
		recycler = findViewById(R.id.gal_recycler);
		recycler.setHasFixedSize(false); // cols and orientation will determine the size

		// how many columns to use
		int galColumnCount = getResources().getInteger(R.integer.gallery_columns);

		// Set layout manager
		layoutManager = new GridLayoutManager(this, galColumnCount, RecyclerView.VERTICAL, false);
		recycler.setLayoutManager(layoutManager);

		// Setup items within recycler view pane (only once, this runs on every resume)
		if(recycler.getItemDecorationCount() == 0)
			recycler.addItemDecoration(new SpacesItemDecoration(DoodleManager.dipToPx(2)));

		// init and add the image adapter
		adapter = new GalleryImageAdapter();
		recycler.setAdapter(adapter);

		// setup click listener
		adapter.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent();
				// The tag is the adapter position stored in onBindViewHolder, so this is the index
				// of the thumbnail the tapped button currently shows.
				int position = (int) v.getTag();
				File image = adapter.getFileForPosition(position);
				// Replace the thumbnail filename with the real filename
				image = FileRepository.INSTANCE.getOriginalFilePathFromThumb(image);
				// Return the string path to the file
				i.putExtra("Path",image.getAbsolutePath());
				setResult(RESULT_OK, i);
				// close gallery
				finish();
			}
		});

		// Setup our context menu for deleting items
		adapter.setOnCreateContextMenuListener(this);

		// sync the columns to the size of the gallery
		adapter.setColumns(galColumnCount);
		
		// force it to re-layout
		layoutManager.requestLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// setup progress dialog
		pd = ProgressDialog.show(this, getString(R.string.PleaseWait), 
				getString(R.string.LoadingGallery), true);

		// we'll use this handler to sync up after the thumbnails have been updated
		final Handler handler = new Handler() {
		    // This Handler was created on the main thread in onResume, so views can be touched
		    // here once the background sync posts its message.
		    @Override 
		    public void handleMessage(Message msg) {
		    	// dismiss the dialog
		    	pd.dismiss();
		    	
		    	// setup the recycler
		    	setupRecycler();
		    	// reload the adapter
		    	adapter.notifyDataSetChanged();

		    	return;
		    }
		};

		// check the gallery version and see if we need to sync thumbnails
		SharedPreferences preferences = getSharedPreferences("DD", MODE_PRIVATE);
		localGalleryVersion = preferences.getInt("GalleryVersion", 0);

		// background thread to sync the thumbs
		new Thread(){
			// The version is written only after syncThumbs returns. If the thread ends early, the
			// next resume forces the sync again.
			public void run(){
				// force the update if the version differs
				boolean forceUpdate = localGalleryVersion != CURR_GALLERY_VERSION;
				// sync up the thumbnails
				ThumbnailManager thumbMgr = new ThumbnailManager();
				thumbMgr.syncThumbs(forceUpdate);
				
				// update our gallery version (if we need to)
				if(forceUpdate){
					SharedPreferences prefs = getSharedPreferences("DD", MODE_PRIVATE);
					SharedPreferences.Editor editPrefs = prefs.edit();
	                editPrefs.putInt("GalleryVersion", CURR_GALLERY_VERSION);
	                // commit() writes synchronously, which happens here on the background thread,
	                // not the main thread.
	                editPrefs.commit();
				}

				// send message
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override 
	protected void onPause(){
		// Dismiss the dialog so it does not stay attached while the activity is paused.
		if(pd != null && pd.isShowing()) pd.dismiss();
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A single Delete entry. contextPosition records the long-pressed button's tag so
		// onContextItemSelected knows which thumbnail was chosen.
		menu.add(Menu.NONE,Menu.FIRST,Menu.FIRST,R.string.Delete).setIcon(android.R.drawable.ic_menu_delete);
		
		// store the view clicked on so we can check it when they select
		contextPosition = (Integer) v.getTag();
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// get the thumb file at the selected position
		File thumbToDelete = adapter.getFileForPosition(contextPosition);
		DoodleManager.Log("ddGallery", "deleting file: " + thumbToDelete.getAbsolutePath(), DoodleManager.LOG_COURSE);
		// get the related drawing
		File drawingFile = FileRepository.INSTANCE.getOriginalFilePathFromThumb(thumbToDelete);
		// delete drawing and thumbnail
		FileRepository.INSTANCE.deleteDrawing(drawingFile);
		// Runs after the drawing is removed. The adapter then reloads its thumbnail list, so every
		// later position shifts down by one.
		adapter.deleteThumb(contextPosition);
		// clear our current context position
		contextPosition = null;
		return true;
	}

	/* simple item decorator for spacing items */
	private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		private int space;

		public SpacesItemDecoration(int space) {
			this.space = space;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.left = space;
			outRect.right = space;
			outRect.bottom = space;

			// no top margin; the bottom margin of the item above provides the spacing
			outRect.top = 0;
		}
	}
}
