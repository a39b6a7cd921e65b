package com.WelraNo.Doodledroid.Gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.WelraNo.Doodledroid.DoodleManager;

import java.io.File;

/**
 * Adapter over the thumbnail files listed by ThumbnailManager. Each position is an index into
 * thumbs, and each button's tag holds that index.
 */
public class GalleryImageAdapter extends RecyclerView.Adapter<GalleryImageAdapter.ViewHolder> {
    // list of thumbnails
    private File[] thumbs;
    /**
     * Used only when sizing buttons in onCreateViewHolder, so a change reaches only buttons
     * created after setColumns is called.
     */
    private int columns = 2;

    /**
     * Listeners are attached in onCreateViewHolder, so only listeners set before a button is
     * created reach that button.
     */
    private View.OnClickListener onClickListener;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;

    private ThumbnailManager thumbnailManager = new ThumbnailManager();

    /* create the list of thumbs and load it into the adapter */
    public GalleryImageAdapter(){
        thumbs = thumbnailManager.getThumbList();
    }

    // set how many columns to pack
    public void setColumns(int columns){
        this.columns = columns;
    }

    // how to handle clicks
    public void setOnClickListener(View.OnClickListener listener){
        onClickListener = listener;
    }

    // how to handle context menu (long clicks)
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener){
        onCreateContextMenuListener = listener;
    }

    // delete the thumb at the selected index from the adapter
    public void deleteThumb(int position){
        // have the thumb manager do it
        thumbnailManager.deleteThumb(getFileForPosition(position));
        // notify the recycler
        notifyItemRemoved(position);
        // sync up the index of the remaining thumbs so they have the correct index in recycler
        notifyItemRangeChanged(position, (thumbs = thumbnailManager.getThumbList()).length);

    }

    /**
     * Throws ArrayIndexOutOfBoundsException unless position is between 0 and thumbs.length - 1.
     */
    public File getFileForPosition(int position){
        return thumbs[position];
    }

    // Holds reference to individual recycler items in order to prevent onBindViewHolder from being erroneous.
    // Nested class in this class because it's easy and convenient.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageButton imageButton;

        public ViewHolder(ImageButton button){
            super(button);
            imageButton = button;
        }
    }

    // Called during RecyclerView construction and before the adapter has an ViewHolder reference for a view.
    // Creates ViewHolder and its related View.
    // Creates an ImageButton from code.
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        ImageButton button;
        button = new AppCompatImageButton(parent.getContext());
        // Setup some formatting, image will be centered and scaled to fill button (will cut off extra height/width)
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // pad the images so the pressed state doesn't get truncated
        button.setPadding(10, 10, 10, 10);

        // assign onClick to buttons
        if(onClickListener != null)
            button.setOnClickListener(onClickListener);

        // assign context menu listener
        if(onCreateContextMenuListener != null)
            button.setOnCreateContextMenuListener(onCreateContextMenuListener);

        // With a 4px margin, 2 columns and a 1000px-wide parent, the minimum height is (1000 -
        // 4*3)/2 = 494px.
        int margin = DoodleManager.dipToPx(4);
        // make the button at least as tall as one column is wide
        button.setMinimumHeight((parent.getMeasuredWidth() - (margin*(columns+1)))/columns);
        // reset padding
        int padding = DoodleManager.dipToPx(0);
        // Zero padding replaces the 10px set earlier, so the cropped image fills the whole button.
        button.setPadding(padding, padding, padding, padding);
        button.setElevation(DoodleManager.dipToPx(32));

        // Return ViewHolder
        return new ViewHolder(button);
    }

    // Replaces the content of an existing ViewHolder using the thumb file at an index position.
    // Position is the index in the thumbs array
    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        // load the bitmap for the button
        Bitmap thumb = thumbnailManager.loadThumb(thumbs[position]);
        // Attach the position to the button
        holder.imageButton.setTag(position);
        // set the image
        holder.imageButton.setImageBitmap(thumb);
    }

    @Override
    public int getItemCount(){
        return thumbs.length;
    }
}
