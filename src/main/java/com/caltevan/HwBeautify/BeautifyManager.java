/*
 * Drives a native handwriting beautification engine through BeautifyNative and turns its output
 * into Android Paths and Bitmaps. A constructor starts a background load that initializes the
 * engine, feeds it PDB data from the app assets or the classpath, and sets the canvas rectangle.
 * Stroke points are converted to interleaved int coordinates and sent to the engine, or text is
 * encoded as UTF-16 code units. The contour data that comes back is parsed by
 * getPathFromContourData into Bezier paths, which createBmpFromPath can rasterize. The static
 * context and canvas size are shared by all instances, and the canvas size must be set before
 * construction.
 */
package com.caltevan.HwBeautify;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Vector;

public class BeautifyManager {

	private static String TAG = "CB::BeautifyManager";

	private static boolean debugEnabled = true;
	
	/**
	 * Static canvas size read by loadEngine for cbSetRect and by setBeautifyTextLayout; it must be
	 * assigned before construction because loading runs on the constructor's thread.
	 */
	public static int CANVAS_WIDTH;
	
	public static int CANVAS_HEIGHT;

	/**
	 * Contour buffer and count from the last successful stroke call; they stay unchanged when the
	 * native result is not 0.
	 */
	public int[] mContourResult = null;

	public int mContourNum = 0;

	/**
	 * Static so that the static loader can reach the assets; each Context construction overwrites
	 * it for all instances.
	 */
	private static Context appContext;

	/***
	 * Starts engine initialization on a background thread unless it is already initialized.
	 */
	public BeautifyManager(Context context) {
		appContext = context;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (!BeautifyNative.cbIsEngineinitialized()) {
						BeautifyManager.initialize();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Reinitializes unconditionally and leaves appContext as set by an earlier Context
	 * construction, which loadEngine depends on; exceptions are swallowed.
	 */
	public BeautifyManager()
	{
		new Thread(new Runnable() {
			public void run() {
				try {
						BeautifyManager.initialize();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	static void initialize() {
		loadEngine();
	}
	
	private static void loadEngine()
	{
		BeautifyNative.cbInitEngine();

		InputStream inputStream = null;
		AssetManager assetManager = appContext.getAssets();
		try
		{
		    // The asset is tried first; if it fails before any stream opens, the same file is
		    // looked up on the classpath instead.
		    inputStream = assetManager.open("ChnTrial.pdb");

		    // The buffer is sized from available(), and at most that many bytes are read.
		    int initSize = inputStream.available();

		    byte[] datPdbBuffer = getByteFromInputStream(inputStream, initSize);
		    BeautifyNative.cbLoadPDB(datPdbBuffer.length, datPdbBuffer);
		} catch (Exception e)
		{
			if (inputStream == null)
			{
				URL fileUrl = BeautifyManager.class.getResource("/resource/ChnTrial.pdb");
						
			    try {
					inputStream = (null != fileUrl) ? fileUrl.openStream() : null;
					int initSize = inputStream.available();
					
				    byte[] datPdbBuffer = getByteFromInputStream(inputStream, initSize);
				    
				    BeautifyNative.cbLoadPDB(datPdbBuffer.length, datPdbBuffer);
				} catch (IOException e1) {
					e.printStackTrace();
				}
			}
		}

		int iWidth = CANVAS_WIDTH;
		int iHeight = CANVAS_HEIGHT;
		 
		DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
		 
		int dpi = dm.densityDpi;
		// Converts dots per inch to dots per centimetre; for example 320 dpi gives 125.98, passed
		// to the engine as 125.
		float density = dpi / 2.54F;
		//Set Rect
		BeautifyNative.cbSetRect(iWidth, iHeight, (int) density);// dots per centimetre
	}	

	public void setBeautifyTextLayout(int rowSpan, int totalRowNum)
	{
		int canvasWidth = rowSpan;
		int canvasHeight = totalRowNum;
		
		// Margins and spacing are fractions of the row span; for example rowSpan 800 and
		// totalRowNum 400 give left 100, top 50 and delta 240.
		int left = (int)(canvasWidth * 0.125);
		
		int top = (int)(canvasHeight * 0.125);
		
		int delta = (int)(canvasWidth * 0.3);
		//Set Layout
		BeautifyNative.cbSetLayout(     rowSpan,
										totalRowNum,
										top,
										canvasWidth,
										left,
										delta,
										canvasHeight,
										canvasWidth,
										canvasHeight,
										canvasWidth,
										0,
										0,
										CANVAS_WIDTH,
										CANVAS_HEIGHT,
										0,
										0
									);
	}

	/**
	 * Values are interleaved x, y coordinates, truncated toward zero, so 12.7 becomes 12 and -3.9
	 * becomes -3.
	 */
	public int[] getDataFromPointArray(Vector<Float> lineData) {
		
		int[] data = new int[lineData.size()];
		
		Log.v(TAG, "[getDataFromPointArray] pointNum is="+ lineData.size());
		for (int i = 0; i < lineData.size(); i++) {
			data[i] = (int) lineData.get(i).floatValue();
		}

		if (debugEnabled)
		{
			// Logs only complete pairs; an odd trailing value is not printed.
			for (int i=0; i<data.length/2; i++)
			{
				Log.d(TAG, "data[" + i + "]= [" + data[i*2] + ", " + data[(i*2)+1] + "]");
			}
		}
		return data;
	}

	public Path createRealTimePathFromPointArray(int[] data) {

		Path handWritePath = new Path();
		
		Log.v("liangdas", "call in the realtime");
		
		int points = data.length / 2;
		// Output is capped at 65536 ints, the same capacity passed to the engine.
		int contourLen = 65536;
		int[] outContour = new int[contourLen];
		int mHandLibCapacity = 65536;
		ReturnInfo ret = BeautifyNative.cbRealtimeDraw(data,
				points, outContour, mHandLibCapacity);
		// The -1 defaults make a null native result fall through to the empty Path.
		int contourNum = -1, resultValue = -1;

		if (ret != null) {
			resultValue = ret.resultValue;
			Log.v(TAG, "[createHTHPathFromPointArray]resultValue = "
					+ resultValue);
			contourNum = ret.contourNum;
			Log.v(TAG, "[createHTHPathFromPointArray]contourNum = "
					+ contourNum);
			
		}

		// Only a 0 result builds a path and records the contour in the instance fields.
		if (resultValue == 0) {
			handWritePath = getPathFromContourData(outContour, contourNum);

			this.mContourResult = outContour;
			this.mContourNum = contourNum;
		}
		return handWritePath;
	}

	/**
	 * Synchronized on this instance, so concurrent calls do not interleave their writes to
	 * mContourResult and mContourNum.
	 */
	public synchronized Path createHTHPathFromPointArray(int[] data) {

		Path handWritePath = new Path();
		
		Log.v(TAG,"call in the createHTHPathFromPointArray");
		
		int points = data.length / 2;
		int contourLen = 65536;
		int[] outContour = new int[contourLen];

		int mHandLibCapacity = 65536;

		int contourNum = -1, resultValue = -1;

		Log.v(TAG, "[createHandwritePathFromPointArray] pointNum is="+ points);
		// With no points, the native call is skipped and an empty Path is returned.
		if (points == 0) {
			//Not draw anything.
			return handWritePath;
		}

		ReturnInfo ret = BeautifyNative.cbBeautifyStrokes(data,
				points, outContour, mHandLibCapacity);

		if (ret != null) {
			resultValue = ret.resultValue;
			Log.v(TAG, "[createHTHPathFromPointArray]resultValue = "
					+ resultValue);
			contourNum = ret.contourNum;
			Log.v(TAG, "[createHTHPathFromPointArray]contourNum = "
					+ contourNum);
		}

		if (resultValue == 0) {
			handWritePath = getPathFromContourData(outContour, contourNum);

			this.mContourResult = outContour;
			this.mContourNum = contourNum;
		}
		return handWritePath;
	}

	public Path createTTHPathFromUnicodeArray(int[] UnicodeIntArray) {

		int inNum = 0;
		// Text output uses a 262144-int buffer, four times the stroke buffer.
		int mTTHLibCapacity = 262144;
		int[] outContour = new int[mTTHLibCapacity];
		Path textPath = new Path();
		int resultValue=-1, contourNum = -1, nRetUnicodeNum =0;
		short nRetOffsetX=0, nRetOffsetY = 0;
		// Null input yields an empty Path without calling the engine.
		if (UnicodeIntArray == null) {
			return textPath;
		}

		inNum = UnicodeIntArray.length;

		// Equal minimum and maximum fix the font size at 56.
		int maxFontSize = 56;
		int minFontSize = 56;

		ReturnInfo ret = BeautifyNative.cbBeautifyText(UnicodeIntArray,
				inNum, 1, minFontSize, maxFontSize, outContour, mTTHLibCapacity);
		
		if (ret != null) {
			resultValue = ret.resultValue;
			Log.v(TAG, "[beautifyText]resultValue = " + resultValue);
			contourNum = ret.contourNum;
			Log.v(TAG, "[beautifyText]contourNum = " + contourNum);
			// The character count and offsets are only logged, not applied to the path.
			nRetUnicodeNum = ret.retUnicodeNum;
			Log.v(TAG, "[beautifyText]retUnicodeNum = " + nRetUnicodeNum);
			nRetOffsetX = ret.retOffsetX;
			nRetOffsetY = ret.retOffsetY;
			Log.v(TAG, "[beautifyText]retOffsetX = " + nRetOffsetX
					+ ", retOffsetY = " + nRetOffsetY);
			
		}

		if (resultValue == 0) {
			textPath = getPathFromContourData(outContour, contourNum);
		}
		return textPath;
	}
	
	/**
	 * Reads contourPointNum ints as x, y pairs: (65535, 0) closes the current contour, which
	 * becomes a BasicBezier path appended to the result, and (65535, 65535) or running out of data
	 * stops parsing.
	 */
	public Path getPathFromContourData(int[] contourPoints, int contourPointNum)
	{
		int outputLength = contourPointNum;  //contour data length
		Log.v(TAG, "Enter into the getPathFromContourData");
		Log.v(TAG, "[getPathFromContourData] contourPointsNum="+outputLength);
		
		boolean bContinue = true;
		// ----------Initial the process of build the bezier path.---------------
		Point[] contour = new Point[outputLength];
		Log.v(TAG, "create contourPoints");
		
		for (int i=0; i<outputLength; i++)
		{
			contour[i] = new Point(0,0);
		}
		Log.v(TAG, "End the contourPoints");
		Path pathResult = new Path();
		Log.v(TAG, "create pathResult");
		pathResult.rewind();
		
		int nPointsCnt = 0;
		int i = 0;	
		Log.v(TAG, "[getPathFromContourData] Begin to enter the while");
		while (bContinue)
		{
			BasicBezier basicBezier = new BasicBezier();
			
			while (true)
			{	
				// stop at the end of the data or at the (65535, 65535) terminator
				if ((i+1) >= outputLength || ((contourPoints[i] ==65535)  &&  (contourPoints[i+1]==65535)))
				{
							bContinue = false;
							break;
				} else if ((contourPoints[i] ==65535) && (contourPoints[i+1]==0)) {
					basicBezier.clearPath();
					basicBezier.setBezierContour(contour, nPointsCnt);
					
					nPointsCnt = 0;
					pathResult.addPath(basicBezier.getPath());
					i = i+2;
					break;
				} else {
					contour[nPointsCnt].set(contourPoints[i], contourPoints[i+1]);
					nPointsCnt++;
					i= i+2;
				}
			}
		}
		// Points after the last (65535, 0) separator are not added; for example [10,20, 30,40,
		// 65535,0, 65535,65535] yields one contour of two points.
		return pathResult;
	}

	public int[] readUnicodeArrayFromString(String str) {
		Log.v(TAG, "[readUnicodeArrayFromString] str = " + str
				+ ", length = " + str.length());

		byte[] strUnicode = null;
		try {
			// The explicit byte-order mark adds two leading bytes that unicodeByteArrayToIntArray
			// skips, so "A" becomes FF FE 41 00.
			strUnicode = ("\uFEFF" + str).getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return unicodeByteArrayToIntArray(strUnicode);
	}
	
	public int[] unicodeByteArrayToIntArray(byte[] strUnicode) {
		
		Log.v(TAG, "[unicodeByteArrayToIntArray] begin to call unicodeByteArrayToIntArray");

		int i = 0;
		int[] UnicodeIntArray = null;
		int zeroPos = 2, intLen = 0;

		if (strUnicode == null) {
			Log.v(TAG, "[unicodeByteArrayToIntArray] bytes is null");
			return UnicodeIntArray;
		} else {
			// The first two bytes (the mark) are dropped; FF FE 41 00 gives intLen 1.
			intLen = (strUnicode.length - zeroPos) / 2;
			UnicodeIntArray = new int[intLen];
			Log.v(TAG, "[unicodeByteArrayToIntArray] intLen:" + intLen);
			for (i = 0; i < intLen; i++) {
				// Little-endian: the odd byte is the high half, so 41 00 gives 0x41; surrogate
				// pairs come out as two separate values.
				int high = strUnicode[i * 2 + 3] < 0 ? strUnicode[i * 2 + 3] + 256
						: strUnicode[i * 2 + 3];
				high *= 256;
				int low = strUnicode[i * 2 + 2] < 0 ? strUnicode[i * 2 + 2] + 256
						: strUnicode[i * 2 + 2];
				UnicodeIntArray[i] = (high + low);
			}
		}
		
		for (i = 0; i < UnicodeIntArray.length; i++) {
			Log.v(TAG, "[unicodeByteArrayToIntArray] UnicodeIntArray[" + i
					+ "] = " + String.format("0x%x", UnicodeIntArray[i]));
		}
		return UnicodeIntArray;
	}
	
	public static byte[] getByteFromInputStream(InputStream inputStream, int initSize)
	{
		// Allocated before the null check; a stream that ends early leaves the tail as zeros, and
		// the full buffer is returned either way.
		byte[] returnStream = new byte[initSize];
		if (inputStream == null)
		{
			return null;
		}
		
		try
		{
		    int offset = 0, count;
		    // read may return fewer bytes than asked, so the loop advances offset until the buffer
		    // is full or the stream ends.
		    while(offset < initSize && (count = inputStream.read(returnStream, offset, initSize - offset)) != -1)
		    {
		    //read until the buffer is full or the stream ends
		        offset += count;
		    }   
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
		    try {
				// The stream is closed in every case, so callers must not reuse it.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.v(TAG, "[getByteFromInputStream] byte lenght:" + initSize);
		return returnStream;
	}
	
	public Bitmap createBmpFromPath(Path texturePath, Paint textPaint) {
		Bitmap retBitmap = null;
		
		RectF retRectF = new RectF();
		
		texturePath.computeBounds(retRectF, true);
		
		Canvas textureCanvas = new Canvas();
		
		float widthF=0.0f, heightF=0.0f;
		
		widthF = retRectF.width();
		
		heightF = retRectF.height();
		
		// Bounds are truncated, so a 99.8 by 40.3 path gets a 99 by 40 bitmap.
		int  texWidth = (int)widthF;
		int texHeight = (int)heightF;
		
		Log.v(TAG,"Width = "+ texWidth + ", Heigth = " + texHeight);
		
		retBitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
		
		textureCanvas = new Canvas(retBitmap);
		
		// Shifts the caller's path in place so its top-left corner sits at the bitmap origin; the
		// path stays moved afterwards.
		texturePath.offset(-retRectF.left, -retRectF.top);
	   textureCanvas.drawPath(texturePath, textPaint);    

		
		return retBitmap;
	}
}
