/*
 * Hosts a local HTML brush editor in a WebView and exposes an IJSHandler object to its JavaScript
 * as "android". The setters prepare that object: setSavedFileName or setSavedFileResourceId load
 * the brush JSON that the page reads back through getSavedBrush, and saveNew decides whether a
 * save creates a new file or overwrites the loaded one. When the page saves, setBrushContents
 * writes the file and posts the outcome to the BrushMakerHandler. showFileChooser forwards to the
 * same handler, and setCustomBitmap pushes an image into the page by running a javascript: URL.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BrushMakerView extends WebView {

	private Context context;
	private BrushMakerHandler handler;
	private IJSHandler handlerInstance;
	private String savedFileName;
	
	public BrushMakerView(Context context) {
		super(context);
		initialize(context);
	}

	public BrushMakerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);		
	}

	public BrushMakerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	private void initialize(Context context) {
		
		handlerInstance = new IJSHandler(null);
		
		this.setFitsSystemWindows(true);

		this.setWebChromeClient( new WebChromeClient() );

		// Bind javascript to the webview
		addJavascriptInterface( handlerInstance , "android");
		
		//Load the brush maker page from the app assets
		loadUrl( "file:///android_asset/brushmaker/make.html" ); 

		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);

		this.clearCache(true);	
		
		this.context = context;
	}

	/**
	 * showFileChooser calls this handler without a null check, so it must be set before the page
	 * can ask for a file; setBrushContents skips its callback when the handler is null.
	 */
	public void setHandler(BrushMakerHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Reads the whole file as the brush JSON and remembers its path so a later save overwrites it;
	 * if reading throws, the path is left as it was.
	 */
	public void setSavedFileName(String savedFileName) {
		this.savedFileName = savedFileName;
		
		if(savedFileName != null && savedFileName.length() > 0) {
			try {
				handlerInstance.savedBrushJSON = DoodleManager.getStringFromFile(new File(this.savedFileName));
				
				handlerInstance.savedBrushPath = this.savedFileName;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setCustomBitmap(Bitmap bitmap) {
		
		// Each colour channel becomes the pixel's luminance and alpha becomes 255 minus it, so
		// white (255,255,255) turns fully transparent, black turns opaque black, and mid-grey 128
		// gets alpha 127.
		float[] luminanceMatrix = {
				0.299f, //R
				0.587f, //G
				0.114f, //B
				0.0f, //A
				0.0f, //Offset
				
				//G output
				0.299f, //R
				0.587f, //G
				0.114f, //B
				0.0f, //A
				0.0f, //Offset
				
				//B output
				0.299f, //R
				0.587f, //G
				0.114f, //B
				0.0f, //A
				0.0f, //Offset
				
				//A output
				-0.299f,  //R
				-0.587f,  //G
				-0.114f,   //B
				0.0f,   //A
				255.0f }; //Offset
		
		ColorMatrix colorMatrix = new ColorMatrix(luminanceMatrix);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		
		Bitmap blackAndWhiteBitmap = MemoryManager.instance.CreateBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas grayscaleCanvas = new Canvas(blackAndWhiteBitmap);
		
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);		
		
		grayscaleCanvas.drawBitmap(bitmap, 0, 0, paint);
		
		//Compress image to png
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		blackAndWhiteBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		
		String imgString = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		
		String call = "javascript:setCustomBitmap('" + "data:image/jpeg;base64," + imgString + "')";
		
		// Both bitmaps are recycled here, including the caller's, so the caller must not use its
		// bitmap after this call.
		blackAndWhiteBitmap.recycle();
		bitmap.recycle();
		
		loadUrl(call);	
	}
	
	public void setSavedFileResourceId(int resourceId) {
		handlerInstance.savedBrushJSON = StampTextureSetting.getSystemTextureJSON(resourceId);
		// With saveNew set, saving writes a new file in the brush directory instead of overwriting
		// savedBrushPath.
		handlerInstance.saveNew = true;
	}
	
	public void setSaveNew(boolean saveNew) {
		handlerInstance.saveNew = saveNew;
	}
	
	public final class IJSHandler {
		
		public IJSHandler(String savedBrushJSON) {
			this.savedBrushJSON = savedBrushJSON;
		}
		
		public Boolean saveNew = false;
		
		public String savedBrushJSON;
		public String savedBrushPath;
		
		// JavaScript interface functions
		@JavascriptInterface
		public void showFileChooser() {
			
			handler.handleFileChooser();
			
		}
		
		@JavascriptInterface
		public void setBrushContents(String filename, String contents) {
			
			File textureFile  = null;
			String localPath = null;
			
			try {
				
				// New saves go to the brush directory under the page's filename and report that
				// path; overwriting the loaded file deletes it first and leaves localPath null, so
				// handleFinish then receives null.
				if(savedBrushPath == null || saveNew) {
					textureFile = new File(DoodleManager.getBrushDirectory(), filename);
					localPath = textureFile.getAbsolutePath();
				}
				else {
					textureFile = new File(savedBrushPath);
					if(textureFile.exists()) {
						textureFile.delete();
					}
				}
				
				FileOutputStream oFile = new FileOutputStream(textureFile);
	            oFile.write(contents.getBytes());
	            oFile.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Copied into finals for the posted Runnable; the finish callback is posted whether or
			// not the write succeeded.
			final BrushMakerHandler h = handler;
			final String fn = localPath;
			if(handler != null) {
				new Handler().post(new Runnable() {
					
					public void run() {
						h.handleFinish(fn);								
					}
				});
			}	
		}		
		
		@JavascriptInterface
		public String getSavedBrush() {
			// Null until one of the setters has loaded a brush.
			return savedBrushJSON;
		}			
	}
	
	public interface BrushMakerHandler {
		public void handleFinish(String filename);
		public void handleFileChooser();
	}
}
