/*
 * Central place for every file path the app uses and for reading and writing drawings and their
 * JSON metadata. Private data (working file, autosave, thumbnails, metadata, share copy) sits
 * under the activity's files directory, while finished drawings go to a Pictures folder on
 * external storage. Most folder properties call getDir on each access, which creates the directory
 * when it is missing. A drawing, its thumbnail and its metadata all share one file name in
 * different folders.
 */
package com.WelraNo.Doodledroid.Repositories

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import com.WelraNo.Doodledroid.App
import com.WelraNo.Doodledroid.Data.DrawingData
import com.WelraNo.Doodledroid.DoodleManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FileRepository {
    /**
     * If the directory can't be made, this only logs and returns the path anyway.
     */
    private fun getDir(subDir: String, parentDir: File = App.mainActivity!!.filesDir): File {
        val file = File(parentDir, subDir)
        if ((!file.exists() && !(file.mkdirs()))) {
            Log.e("FileRepository", "Could not make $subDir directory '" + file.absolutePath + "'")
        }
        return file
    }

    val rootFolder: File
        get() = App.mainActivity!!.filesDir

    val thumbsFolder: File
        get() = getDir(".thumbs")

    fun getThumbPathFromOriginalFile(origFilePath: File): File {
        return File(thumbsFolder, origFilePath.getName())
    }

    fun getOriginalFilePathFromThumb(thumbFilePath: File): File {
        // The working file's thumbnail maps back to rootFolder; every other thumbnail maps into
        // the drawings folder.
        return if (thumbFilePath.name == workingFile.name) workingFile else File(drawingsFolder, thumbFilePath.name)
    }

    val drawingsFolder: File
        get() = getDir("Pictures/Doodledroid", Environment.getExternalStorageDirectory())

    val metadataFolder: File
        get() = getDir("meta")

    val shareFolder: File
        get() = getDir("share")

    val workingFile: File
        get() = File(rootFolder, "working.png")

    val autoSaveFile: File
        get() = File(rootFolder, "autosave.png")

    val newFile: File
        get() = File(drawingsFolder, DoodleManager.getUniqueFileName("png"))

    fun saveBitmapAsPNG(bitmap: Bitmap, file: File, drawingData: DrawingData? = null) {
        if (file.exists()) {
            file.delete();
        }
        val out = FileOutputStream(file)
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close()

        if (drawingData != null) {
            saveDrawingData(file, drawingData)
        }

        // Add to the media database
       if (!file.isDirectory() && file.getParentFile().compareTo(drawingsFolder) == 0) {
           MediaScannerConnection.scanFile(
               App.mainActivity, arrayOf(file.toString()),
                null, null

            );
        }
    }

    fun loadBitmapFromPNG(file: File): Bitmap? {
        if (!file.exists()) {
            return null;
        }
        return FileInputStream(file).use { BitmapFactory.decodeStream(it) }
    }

    fun saveBitmapForSharing(bitmap: Bitmap): Uri {
        val file = File(shareFolder, "share.png")

        saveBitmapAsPNG(bitmap, file)

        // The authority string has to match a FileProvider declared in the manifest; share.png is
        // overwritten on each call.
        return FileProvider.getUriForFile(
            App.mainActivity as Context,
            "com.WelraNo.fileprovider",
            file
        )
    }


    fun listImages(folder: File): List<File> {
        // listFiles returns null for a path that is not a readable directory, and the !! turns
        // that into an exception; every entry is returned, not only PNGs.
        val list = folder.listFiles()!!

        // Sort the list in reverse chronological order (most recent first).
        if (list.size > 1) {
            list.sortWith { lhs, rhs -> compareValues(rhs.lastModified(), lhs.lastModified()) }
        }
        return list.toList()
    }

    fun archiveWorkingFile() {
        if (!workingFile.exists()) {
            return
        }

        // The drawings folder is on external storage, where renameTo from filesDir fails
        workingFile.copyTo(newFile)
        workingFile.delete()
    }

    fun deleteDrawing(drawingFile: File) {

        // Does it have a thumbnail?
        val thumbFile = getThumbPathFromOriginalFile(drawingFile)

        if (thumbFile.exists()) {
            thumbFile.delete()
        }

        if (drawingFile.exists()) {
            drawingFile.delete()
        }
    }

    @Throws(IOException::class)
    fun loadDrawingData(drawingFile: File): DrawingData {
        val metaFile = File(metadataFolder, drawingFile.getName())

        if (!metaFile.exists()) {
            // A drawing without a metadata file gets default DrawingData rather than an error.
            return DrawingData()
        }

        return DrawingData.fromJSON(metaFile.readText())
    }

    @Throws(IOException::class)
    fun saveDrawingData(drawingFile: File, drawingData: DrawingData) {
        val metaFile = File(metadataFolder, drawingFile.getName())
        if (metaFile.exists()) {
            metaFile.delete()
        }

        metaFile.writeText(drawingData.toJSON())
    }
}
