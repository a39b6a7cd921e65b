/*
 * Builds stamp textures from JSON text. fromFile reads a file's text and passes it, with the
 * file's absolute path, to fromString. fromString decodes the image and icon bitmaps from Base64
 * text and reads the stamp parameters before constructing the texture. The stored source path
 * records which file a texture came from.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.WelraNo.Doodledroid.DoodleManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileBasedStampTexture extends StampTexture
{

	private String _sourceFileName;
	
	public String getSourceFileName()
	{
		return _sourceFileName;
	}

	/**
	 * Returns null when any required key is missing or has the wrong type, or when the data is not
	 * an image.
	 */
	public static FileBasedStampTexture fromString(String text, int textureId, String storagePath)
	{
		JSONObject root;
		try
		{
			root = new JSONObject(text);
			
			// The value is discarded; the call only makes a missing "name" key throw, so the
			// method returns null.
			root.getString("name");
			String dataString = root.getString("data");
			JSONObject parameters = root.getJSONObject("parameters");
			
			// As with the icon below: with no comma, the whole string is decoded.
			dataString = dataString.substring(Math.max(0, dataString.indexOf(',')));

			byte[] decodedData = Base64.decode(dataString, Base64.DEFAULT);

			Bitmap textureBm = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
			if (textureBm == null) return null;

			DoodleManager.Log("BITMAP RECYCLED", String.valueOf(textureBm.isRecycled()), DoodleManager.LOG_FINE);

			float spacingValue = (float) parameters.getDouble("spacingvalue");
			// Only "pixel", in any letter case, selects Pixel spacing; any other string gives
			// PercentOfRadius.
			SpacingMode spacingStyle = parameters.getString("spacingstyle").compareToIgnoreCase("pixel") == 0 ? SpacingMode.Pixel : SpacingMode.PercentOfRadius;

			// A true "densityvariants" selects the Density pattern and false selects Sequential.
			Pattern pattern = parameters.getBoolean("densityvariants") ? Pattern.Density : Pattern.Sequential;

			int variantCount = parameters.getInt("variants");

			float postAlpha = (float) parameters.getDouble("postalpha");

			float jitter = (float) parameters.getDouble("jitter");
			boolean doSpin = parameters.getBoolean("spin");

			String base64 = root.getString("icon");
			base64 = base64.substring(Math.max(0, base64.indexOf(',')));

			byte[] decodedIcon = Base64.decode(base64, Base64.DEFAULT);
			// The icon is not null-checked, so icon data that is not an image yields a texture
			// with a null icon.
			Bitmap iconBm = BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length);

			// The size multiplier is not read from the file and is always 1.
			float sizeMultiplier = 1.0f;
			
			FileBasedStampTexture texture = new FileBasedStampTexture(storagePath, textureId, iconBm, spacingValue, spacingStyle, pattern, variantCount, textureBm, postAlpha, sizeMultiplier);
			texture.Jitter = jitter;
			texture.Spin = doSpin;
			return texture;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	public static FileBasedStampTexture fromFile(File file, int textureId)
	{
		String textData = "";
		try
		{
			// If reading fails, the text stays empty, which JSONObject rejects, so fromString
			// returns null.
			textData = DoodleManager.getStringFromFile(file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return FileBasedStampTexture.fromString(textData, textureId, file.getAbsolutePath());
	}
	
	public FileBasedStampTexture(String sourceFilePath, int textureId, Bitmap icon, float spacing, SpacingMode spacingMode, Pattern pattern, int variants, Bitmap texture, float postAlpha, float sizeMultiplier)
	{
		super(textureId, icon, spacing, spacingMode, pattern, variants, texture, postAlpha, sizeMultiplier);
		// Holds the full path passed in; fromFile passes the absolute path.
		_sourceFileName = sourceFilePath;
	}
}
