package com.WelraNo.Doodledroid

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import com.WelraNo.Doodledroid.CropImage.CropImage
import com.WelraNo.Doodledroid.Drawing.Utilities.PressureDetectorState
import com.WelraNo.Doodledroid.Drawing.Utilities.pressureDetector
import com.WelraNo.Doodledroid.Views.OverlayView

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Callable

import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/**
 * Class that manages common shared operations between drawing and management
 */
object DoodleManager {
    private const val TAG = "DoodleManager"
    @JvmField
    var CURRENT_LOG_LEVEL = 0
    @JvmField
    var InternalFileDirectory: File? = null

    /**
     * The currently attached overlay instance or null
     */
    @JvmField
    var overlay: OverlayView? = null
    /**
     * Checks to see if the main screen is in portrait mode
     * @return is in portrait?
     */
    @JvmStatic
    val isPortrait: Boolean
        get() = ScreenHeight > ScreenWidth
    /**
     * Gets the current height of the screen in pixels
     * @return screen height in pixels
     */
    @JvmField
    var ScreenHeight = 0
    /**
     * Gets the current width of the screen in pixels
     * @return screen width in pixels
     */
    @JvmField
    var ScreenWidth = 0
    /**
     * Gets the multiplier used to determine density in pixels per dip
     */
    @JvmField
    var screenDensity = 1.0f
    /**
     * Gets the common maximum dialog height.  This should never be more
     * than this number.  This will always return in pixels, and it will
     * automatically provide the scaled value based off of screen orientation
     * @return maximum dialog height scaled to current screen density
     */
    @JvmStatic
    fun GetDialogMaxHeight(): Int {
        // In landscape the two limits swap so the longer limit follows the longer screen side. At
        // density 2.0 in portrait this gives 900px high and 640px wide.
        return dipToPx(if (isPortrait) DIALOG_MAX_HEIGHT_DIP else DIALOG_MAX_WIDTH_DIP)
    }
    /**
     * Gets the common maximum dialog width.  This should never be more
     * than this number.  This will always return in pixels, and it will
     * automatically provide the scaled value based off of screen orientation
     * @return maximum dialog width scaled to current screen density
     */
    @JvmStatic
    fun GetDialogMaxWidth(): Int {
        return dipToPx(if (isPortrait) DIALOG_MAX_WIDTH_DIP else DIALOG_MAX_HEIGHT_DIP)
    }

    const val DIALOG_MAX_HEIGHT_DIP = 450
    private const val DIALOG_MAX_WIDTH_DIP = 320

    /**
     * Whether transparent color blending is enabled
     */
    @JvmField
    var BlendingEnabled = true
    /**
     * Whether the fancy end cap style is enabled
     */
    @JvmField
    var FancyEndCapEnabled = true
    @JvmField
    var resources: Resources? = null
    const val WORK_FILE_NAME = "working.png"
    const val AUTOSAVE_FILE_NAME = "autosave.png"
    const val BrushMakerUrl = "file:///android_asset/brushmaker/make.html"
    private const val BRUSH_DIRECTORY = "doodledroid/.brush"
    private const val bucketId = "doodledroidimages"
    private const val BUCKET_DISPLAY_NAME = "Doodledroid Images"

    /**
     * Simple helper method to create a unique file name based on
     * the current system time.
     * @param extension Extension to append to the file
     * @return A unique file name
     */
    @JvmStatic
    fun getUniqueFileName(extension: String): String {
        val now = System.currentTimeMillis()
        // Names are unique only across distinct milliseconds. Two calls in the same millisecond
        // return the same name.
        return "$now.$extension"
    }

    /**
     * Creates the standard force pick intent used
     * for user related image selection
     * @param title Title of the window
     * @return The Intent object to use
     */
    @JvmStatic
    fun createGlobalGalleryPickIntent(title: String?): Intent {
        val global = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        global.putExtra("windowTitle", title)
        return global
    }

    /**
     * Creates a new intent to modify the give image in the cropping
     * process.  The crop aspect ratio is the given width to height.
     * @param context Current application context
     * @param cr Content resolver to save the image
     * @param inputUri The uri to read the image from
     * @param fileName The filename of the new image
     * @param width The width to crop the image
     * @param height The height to crop the image
     * @return A created intent to modify the given image
     */
    @JvmStatic
    fun createCropImageIntent(context: Context?, cr: ContentResolver, inputUri: Uri?, fileName: String, width: Int, height: Int): Intent {
        val cropIntent = Intent(context, CropImage::class.java)
        cropIntent.putExtra("image-path", inputUri)
        cropIntent.putExtra("outputX", width)
        cropIntent.putExtra("outputY", height)
        cropIntent.putExtra("noFaceDetection", true)
        // The aspect ratio equals the output size, so the crop box always has the output's
        // proportions.
        cropIntent.putExtra("aspectX", width)
        cropIntent.putExtra("aspectY", height)
        cropIntent.putExtra("scale", true)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, fileName)
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId)
        values.put(
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            BUCKET_DISPLAY_NAME
        )
        values.put("isprivate", 1)
        // The MediaStore row is inserted before the crop activity runs. If insert returns null,
        // the output extra is null.
        val targetUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        cropIntent.putExtra("output", targetUri)
        return cropIntent
    }

    /**
     * Restores a previously auto saved file in the event of a force quit
     * @param context current application context
     * @return returns true or false based if the autosave was restored
     */
    @JvmStatic
    fun restoreAutoSave(context: Context): Boolean {
        val working = File(
            context.filesDir
                .toString() + "/" + WORK_FILE_NAME
        )
        val auto = File(
            context.filesDir
                .toString() + "/" + AUTOSAVE_FILE_NAME
        )
        if (auto.exists() && working.exists()) {
            // The autosave replaces the working file only when both files exist and the autosave
            // is at least as new. On equal timestamps the autosave wins. Otherwise nothing is
            // touched and false is returned.
            if (working.lastModified() <= auto.lastModified()) {
                working.delete()
                auto.renameTo(working)
                return true
            }
        }
        return false
    }

    /**
     * Provides the internal data store based location for storing brushes.
     * @return the directory where brushes are stored
     */
    @JvmStatic
    val brushDirectory: File
        get() {
            // This throws while App.mainActivity is null. A failed mkdirs is only logged, and the
            // File is still returned.
            val base = App.mainActivity!!
                .filesDir
            val brushDirectory = File(base, BRUSH_DIRECTORY)
            if (!brushDirectory.exists()) {
                if (!brushDirectory.mkdirs()) {
                    Log.e(TAG, "Could not make image directory")
                }
            }
            return brushDirectory
        }

    /**
     * Gets all of the contents of a file into a string
     * @param file The file to read
     * @return The string representation contained in the file
     * @throws Exception
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getStringFromFile(file: File?): String {
        val fin = FileInputStream(file)
        val ret = convertStreamToString(fin)
        fin.close()
        return ret
    }

    /**
     * Converts a stream into a string
     * @param stream The input stream to convert
     * @return String containing the contents of the stream
     */
    @Throws(Exception::class)
    fun convertStreamToString(stream: InputStream?): String {
        val reader = BufferedReader(InputStreamReader(stream))
        val sb = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            sb.append(line)
            sb.append("\n")
        }
        reader.close()
        return sb.toString()
    }

    /**
     * Checks to see if the external media is available for reading
     * @param context current application context
     * @return string value of the message to show or empty if read media is ready
     */
    @JvmStatic
    fun checkExternalMediaReadyToRead(context: Context): String {
        var msg = ""
        val externalStorageState = Environment.getExternalStorageState()
        if (externalStorageState != Environment.MEDIA_MOUNTED) {
            msg = context.getString(R.string.SdCardNotAvailable)
        }
        return msg
    }

    /**
     * Checks available space on the external storage device to ensure
     * there is enough space for the base directory to operate
     * @param context current application context
     * @return A string value of the message to show or empty if there is enough room on the external card
     */
    @JvmStatic
    fun checkExternalMediaAvailableSpace(context: Context): String {
        val base = Environment.getExternalStorageDirectory()
        val stat = StatFs(base.absolutePath)
        // This is one megabyte expressed in blocks. A 4096-byte block size needs 256 free blocks.
        val spaceNeeded = 1024 * 1024 / stat.blockSize
        var msg = ""
        if (stat.availableBlocks < spaceNeeded) {
            msg = context.getString(R.string.SdCardSpaceLow)
        }
        return msg
    }

    /**
     * Checks the state of the external media storage device to ensure it's
     * ready for basic operations.  This will check for possibly read only or
     * limited space devices
     * @param context current application context
     * @return A string value of the message to show or empty if the external storage is ready
     */
    @JvmStatic
    fun checkExternalMediaState(context: Context): String {

        // validate a card is present
        var msg = checkExternalMediaReadyToRead(context)
        // The mounted check runs first so the space check only runs against a mounted card. The
        // first non-empty message is returned.
        if (msg.isNotEmpty()) {
            return msg
        }

        // make sure we have > one MB of space
        msg = checkExternalMediaAvailableSpace(context)
        return if (msg.isNotEmpty()) {
            msg
        } else ""
    }

    /**
     * Makes a thumbnail bitmap based on the given bitmap
     * @param cr content resolver used to open the uri
     * @param targetSize desired size of the thumbnail
     * @param uri raw Uri to use while creating the thumbnail
     * @return the newly created thumbnail Bitmap or null if the original URI was not found
     */
    @JvmStatic
    fun makeThumbBitmap(cr: ContentResolver, targetSize: Int, uri: Uri?): Bitmap? {
        var pfdInput: ParcelFileDescriptor
        try {
            val options = BitmapFactory.Options()
            // A null uri throws here, and that exception is not caught. A missing file raises
            // FileNotFoundException, which is an IOException, so null is returned.
            pfdInput = cr.openFileDescriptor(uri!!, "r") ?: return null
            val source = pfdInput.fileDescriptor
            options.inSampleSize = 1
            // A targetSize of -1 skips sampling and decodes the image at full size.
            if (targetSize != -1) {
                // This bounds-only pass reads the dimensions without allocating pixels, so the
                // sample size is known before the real decode.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(source, null, options)
                // An outWidth or outHeight of -1 means the header could not be decoded, so there
                // is nothing to thumbnail.
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                    pfdInput.close()
                    return null
                }
                options.inSampleSize = computeSampleSize(options, targetSize)
                options.inJustDecodeBounds = false
            }
            options.inDither = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bm = BitmapFactory.decodeFileDescriptor(source, null, options)
            pfdInput.close()
            return bm
        } catch (ex: IOException) {
            return null
        }
    }

    /**
     * Computes the sample size based on the current width, height, targetWidth,
     * and targetHeight.  This will calculate the maximum size that the speficifed
     * targetWidth and targetHeight can be in addition to the source width and
     * source height.
     * @param width source width
     * @param height source height
     * @param targetWidth desired width
     * @param targetHeight desired height
     * @return much the image needs to be sampled
     */
    fun computeSampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
        val w = width / targetWidth
        val h = height / targetHeight
        var candidate = w.coerceAtLeast(h)
        candidate = max(1.0, floor(candidate.toDouble())).toInt()
        // Example: 1000x800 sampled to 250x200 gives w = 4 and h = 4, so the larger ratio 4 is
        // used. The integer divisions throw ArithmeticException when targetWidth or targetHeight
        // is 0.
        candidate = 2.0.pow(ln(candidate.toDouble()) / ln(2.0)).toInt()
        return candidate
    }

    /**
     * Computes the sample size based on the bitmap options and target width height of
     * the image.  The candidate is lowered by one when sampling would bring the width
     * or height below the target
     * @param options options of the bitmap
     * @param target desired width or height
     * @return how much the image needs to be sampled
     */
    fun computeSampleSize(options: BitmapFactory.Options, target: Int): Int {
        val w = options.outWidth
        val h = options.outHeight
        // Example: a 1000x500 image with target 300 gives candidate max(3, 1) = 3. The width check
        // keeps 3 because 1000 / 3 = 333. The height check drops it to 2 because 500 / 3 = 166 <
        // 300. A target of 0 throws ArithmeticException.
        var candidate = (w / target).coerceAtLeast(h / target)
        // Both sides are already smaller than the target, so the image is decoded at full size
        // rather than with an invalid sample size of 0.
        if (candidate == 0) return 1
        if (candidate > 1) {
            if (w > target && w / candidate < target) {
                candidate -= 1
            }
        }
        if (candidate > 1) {
            if (h > target && h / candidate < target) {
                candidate -= 1
            }
        }
        return candidate
    }

    /**
     * Converts a value in density independent pixels to actual raw pixels
     * @param px in dip
     * @return actual raw pixels
     */
    @JvmStatic
    fun dipToPx(px: Int): Int {
        // The result truncates toward zero. 15 dip at density 1.5 gives 22, not 23.
        return (px * screenDensity).toInt()
    }

    /**
     * Converts a value in density independent pixels to actual pixels
     * @param px single floating value float
     * @return actual float raw pixels
     */
    @JvmStatic
    fun dipToPxF(px: Float): Float {
        return px * screenDensity
    }

    /**
     * Converts actual pixels to density independent pixels
     * @param px in pixels
     * @return dips
     */
    fun pxToDip(px: Int): Int {
        // The result truncates toward zero, like dipToPx, so a round trip can lose a pixel.
        return (px / screenDensity).toInt()
    }

    /**
     * Converts raw pixels to the raw screen independent float value
     * @param px raw value
     * @return raw screen independent pixel value
     */
    @JvmStatic
    fun pxToDip(px: Float): Float {
        return px / screenDensity
    }

    /**
     * Attemps to gather the device DPI (dots per inch) to calculate
     * the proper relative physical size of the device.  This method
     * will provide the largest DPI for both width and height
     *
     * @param context used to gather the window manager and display metrics
     * @return the largest DPI for width or height
     */
    @Suppress("unused")
    @JvmStatic
    fun getDPI(context: Context): Float {
        val m = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            .getMetrics(m)
        return max(m.xdpi, m.ydpi)
    }

    /**
     * Gets the calculated pressure scale or 1 if no pressure is available
     * or visible
     * @param rawPressure current raw value of the pressure detector
     * @return calculated pressure or 1
     */
    @JvmStatic
    fun getScaledPressure(rawPressure: Float): Float {
        // Every call feeds the raw value to pressureDetector before its state is checked, so the
        // detector state advances even when 1 is returned.
        val pressureDetectorState = pressureDetector.observePressure(rawPressure)
        if(pressureDetectorState != PressureDetectorState.HasPressure){
            return 1f
        }
        // The clamp keeps pressure strictly inside 0..1. For example 1.2 becomes 0.999 and 0
        // becomes 0.001.
        return rawPressure.coerceAtLeast(.001f).coerceAtMost(.999f)
    }
    /**
     * Higher numbers mean finer logging. With CURRENT_LOG_LEVEL at 0, none of these levels are
     * written.
     */
    @JvmField
    var LOG_COURSE = 1
    @JvmField
    var LOG_MEDIUM = 2
    @JvmField
    var LOG_FINE = 3
    /**
     * Logs the given message if the constant CURRENT_LOG_LEVEL is >= to the given level
     * @param tag log tag
     * @param message message
     * @param level desired log level
     */
   @JvmStatic
    fun Log(tag: String?, message: String?, level : Int) {
        // A message is logged only when its level is at most CURRENT_LOG_LEVEL. The message is
        // null-asserted only when it is actually logged.
        if (level <= CURRENT_LOG_LEVEL){
            Log.d(tag, message!!)
        }
    }

    /**
     * Creates a confirmation dialog to ensure the user really wants to do something
     * @param context
     * @param drawable icon to show in the dialog
     * @param header message to show in the header
     * @param positive text to show for the positive button
     * @param onPositiveRunnable callable to run on positive response
     * @return created alert dialog
     */
    @JvmStatic
    fun MakeConfirmDialog(context: Context?,
                          drawable: Int,
                          header: String?,
                          positive: String?,
                          onPositiveRunnable: Callable<*>): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(header)
            .setIcon(drawable)
            .setPositiveButton(positive) { dialog: DialogInterface, _: Int ->
                try {
                    // Exceptions from the callable are swallowed, so the dialog still dismisses.
                    // They are logged at LOG_MEDIUM, which the default CURRENT_LOG_LEVEL of 0
                    // hides.
                    onPositiveRunnable.call()
                }
                catch (e: Exception) {
                    Log("DD", "MakeConfirmDialog failed to call callable", LOG_MEDIUM)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog: DialogInterface,
                                           _: Int ->
                dialog.dismiss()
            }.create()
    }

/**
 * Calculates the luminance of a color
 * @param color color
 * @return the luminance of the color
 */
    @JvmStatic
    fun colorLum(color: Int): Float {
        val red: Double
        var channel = Color.red(color).toDouble() / 255.0
        // This is the sRGB linearisation used for WCAG relative luminance, with alpha ignored.
        // White gives 1.0, black gives 0, and mid-gray 128 gives about 0.216.
        red = if (channel < 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
        channel = Color.green(color).toDouble() / 255.0
        val green: Double = if (channel < 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
        channel = Color.blue(color).toDouble() / 255.0
        val blue: Double = if (channel < 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
        return (red * .2126 + green * .7152 + blue * .0722).toFloat()
    }
    /**
     * Draws text directly to the center of the canvas using the given text size and color,
     * with a shadow in the opposite color
     */
    @JvmStatic
    fun drawCenteredText(c: Canvas, text: String?, smallText: Boolean, lightText: Boolean) {
        val paint = Paint()
        paint.textSize = dipToPx(24).toFloat()
        paint.color = if (lightText) Color.WHITE else Color.BLACK
        paint.setShadowLayer(
            dipToPx(4).toFloat(),
            0f,
            0f,
            if (lightText) Color.BLACK else Color.WHITE
        )
        // This size replaces the one set above, so the measurement below uses the final size.
        val textSize = dipToPx(if (smallText) 15 else 24)
        paint.textSize = textSize.toFloat()
        val textWidth = paint.measureText(text)
        val x = c.width / 2 - textWidth.toInt() / 2
        // drawText places y on the baseline, so half the text size is added to bring the glyphs
        // roughly to the vertical centre.
        val y = c.height / 2 + textSize / 2
        c.drawText(text!!, x.toFloat(), y.toFloat(), paint)
    }

    /**
     * Launches an activity to the android store that
     * allows the user to rate the application
     * @param c the parent application context
     */
    @JvmStatic
    fun rateApp(c: Context) {
        // The market scheme throws ActivityNotFoundException when no store app handles it. The web
        // fallback is not guarded here.
        try {
            c.startActivity(
                rateIntentForUrl("market://details", c)
            )
        } catch (e: ActivityNotFoundException) {
            c.startActivity(
                rateIntentForUrl("http://play.google.com/store/apps/details", c)
            )
        }
    }
    /**
     * Check network connection status
     * @param context application context
     * @return boolean
     */
    @JvmStatic
    fun isNetworkStatusAvailable(context: Context): Boolean {
        val connectivityMgr = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityMgr.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as unavailable.
        return if (netInfo != null)
            return netInfo.isConnected
        else
            false
    }
    private fun rateIntentForUrl(url: String, context: Context): Intent {
        // This builds "<url>?id=<packageName>" for both the market scheme and the web form.
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                String.format(
                    "%s?id=%s", url, context.packageName
                )
            )
        )
        // NO_HISTORY keeps the store page off the back stack. MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as its own task.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        intent.addFlags(flags)
        return intent
    }

    @JvmStatic
    fun getColorLuminance(color :Int): Float {
        // These are the same weights as colorLum but applied to unlinearised channels. Mid-gray
        // 128 gives about 0.502 here against about 0.216 from colorLum, so the two functions are
        // not interchangeable.
        val rgb = floatArrayOf(
            Color.red(color).toFloat(),
            Color.green(color).toFloat(),
            Color.blue(color).toFloat()
        )
        for (i in rgb.indices) rgb[i] = rgb[i] / 255f
        return rgb[0] * 0.2126f + rgb[1] * 0.7152f + rgb[2] * 0.0722f
    }
}
