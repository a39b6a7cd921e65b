/*
 * Hosts a BrushMakerView, configures it from the launching intent's extras, and gives it a handler
 * that opens an image chooser and closes the screen. A picked image comes back through
 * onActivityResult, is turned into a thumbnail by DoodleManager.makeThumbBitmap at
 * CUSTOM_IMAGE_SIZE and is handed to the same view. Finishing returns an optional new file name to
 * the caller.
 */
package com.WelraNo.Doodledroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.WelraNo.Doodledroid.Views.BrushMakerView;

public class BrushMakerActivity extends Activity {

    /**
     * The request code matched in onActivityResult, so only results of the chooser started here
     * are handled.
     */
    public final int PICK_IMAGE = 1;
    public final int CUSTOM_IMAGE_SIZE = 300;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick (resultCode not RESULT_OK) is ignored, leaving the view's bitmap
        // unchanged.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            Bitmap bmp = DoodleManager.makeThumbBitmap(BrushMakerActivity.this.getContentResolver(),
                    CUSTOM_IMAGE_SIZE, uri);
            BrushMakerView bmv = (BrushMakerView) findViewById(R.id.brush_maker_view);
            bmv.setCustomBitmap(bmp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brush_maker);

        final BrushMakerView bmv = (BrushMakerView) findViewById(R.id.brush_maker_view);
        // Each extra is applied only when present; the value of SaveNew is never read, since its
        // presence alone turns the mode on.
        if(getIntent().hasExtra("FilePath"))
            bmv.setSavedFileName(getIntent().getStringExtra("FilePath"));
        if(getIntent().hasExtra("ResourceId"))
            bmv.setSavedFileResourceId(getIntent().getIntExtra("ResourceId",1));
        if(getIntent().hasExtra("SaveNew"))
            bmv.setSaveNew(true);
        bmv.setHandler(new BrushMakerView.BrushMakerHandler(){
            @Override
            public void handleFileChooser(){
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.setType("image/*");

                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                // The chooser's main option is ACTION_GET_CONTENT, with the MediaStore pick intent
                // offered as an extra initial choice, and both are limited to image MIME types.
                Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Image");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

                startActivityForResult(chooserIntent, PICK_IMAGE);

            }
            @Override
            public void handleFinish(String filename){
                Intent returnIntent = new Intent();
                // The caller gets NewFileName only when a name was given; a null filename returns
                // an intent with no extras.
                if(filename != null)
                    returnIntent.putExtra("NewFileName",filename);
                // The result code is RESULT_FIRST_USER plus 4, which the launching activity has to
                // compare against.
                setResult(RESULT_FIRST_USER + 4, returnIntent);
                finish();
            }
        });

    }


}
