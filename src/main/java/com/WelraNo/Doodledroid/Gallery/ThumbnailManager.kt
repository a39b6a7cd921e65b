/*
 * Keeps a folder of small PNG previews in step with the saved drawings and the working file.
 * syncThumbs drives the process: imageList gathers the sources, ensureThumb creates any missing
 * thumbnail through updateThumb and makeThumbBitmap, and thumbnails whose name matches no source
 * are deleted. A thumbnail is tied to its source only by sharing its file name.
 */
package com.WelraNo.Doodledroid.Gallery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.WelraNo.Doodledroid.DoodleManager
import com.WelraNo.Doodledroid.Repositories.FileRepository

import java.io.File
import java.util.Hashtable

class ThumbnailManager {
    fun getThumbList(): Array<File> {
        return FileRepository.listImages(FileRepository.thumbsFolder).toTypedArray()
    }

    /**
     * Only checks that a file with that name exists, so an existing thumbnail is not refreshed
     * when its source changes.
     */
    fun ensureThumb(file: File) {
        val name = file.getName()
        val thumbFile = File(FileRepository.thumbsFolder, name)
        if (!thumbFile.exists()) {
            updateThumb(file)
        }
    }

    fun loadThumb(thumbFile: File): Bitmap? {
        if (!thumbFile.exists()) {
            DoodleManager.Log(
                "ddThumbnailManager",
                "Thumb file doesn't exist for path " + thumbFile.absolutePath,
                DoodleManager.LOG_COURSE
            )
            return null
        }
        return BitmapFactory.decodeFile(thumbFile.absolutePath)
    }

    /**
     * Stops silently if the source can't be decoded or scaled, leaving no thumbnail for that file.
     */
    private fun updateThumb(sourceFilePath: File) {
        val sourceImage = FileRepository.loadBitmapFromPNG(sourceFilePath) ?: return

        val thumbImage = makeThumbBitmap(sourceImage) ?: return

        val outfilePath = FileRepository.getThumbPathFromOriginalFile(sourceFilePath)
        FileRepository.saveBitmapAsPNG(thumbImage, outfilePath)
    }

    fun deleteThumb(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Consumes its argument: the source bitmap is recycled, so callers must not use it afterwards.
     */
    protected fun makeThumbBitmap(imageBmp: Bitmap): Bitmap? {
        val origWidth: Int = imageBmp.getWidth()
        val origHeight: Int = imageBmp.getHeight()
        val aspectRatio = origHeight / origWidth.toFloat()

        // Scale the smallest length to 100 dp
        var x = if (aspectRatio > 1) 100 else (100.0 / aspectRatio).toInt()
        x = DoodleManager.dipToPx(x)
        var y = if (aspectRatio > 1) (aspectRatio * 100.0).toInt() else 100
        y = DoodleManager.dipToPx(y)

        // create a matrix for the manipulation
        val matrix = Matrix()
        // resize the bit map
        matrix.preScale(x / origWidth.toFloat(), y / origHeight.toFloat())

        // If it's landscape, rotate 90deg
        if (aspectRatio < 1)
            matrix.postRotate(90f, (x / 2).toFloat(), (y / 2).toFloat())

        // recreate the new Bitmap
        val resizedBitmap = Bitmap.createBitmap(
            imageBmp, 0, 0,
            origWidth, origHeight, matrix, true
        )

        // recycle the source bitmap
        imageBmp.recycle()

        return resizedBitmap
    }

    fun syncThumbs(resync: Boolean) {
        val images = this.imageList
        // Listed before any thumbnail is created, so the cleanup pass only sees thumbnails that
        // existed at the start.
        val thumbs = FileRepository.listImages(FileRepository.thumbsFolder)

        // Build a hashtable indexed on image filenames
        val imagesByName = Hashtable<String?, File?>()

        for (image in images) {
            imagesByName.put(image.getName(), image)
        }

        // Synchronize
        for (image in images) {
            ensureThumb(image)
        }

        // Pass 2: Clean up
        for (thumb in thumbs) {
            // Is it in the hashtable?
            if (!imagesByName.containsKey(thumb.getName())) {
                deleteThumb(thumb)
            }
        }
    }

    val imageList: List<File>
        get() {
            val list = FileRepository.listImages(FileRepository.drawingsFolder).toMutableList()

            val workingFile = FileRepository.workingFile

            // The working file comes first and lives in the app's private folder rather than in
            // the drawings folder.
            if (workingFile.exists()) {
                list.add(0, workingFile)
            }

            return list
        }
}
