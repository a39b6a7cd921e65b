/*
 * Acts as a process-wide factory for bitmaps and arrays that retries an allocation after an
 * OutOfMemoryError, pausing and requesting garbage collection between attempts. Each bitmap it
 * produces is recorded through a weak reference so that release can recycle the ones still alive.
 * The static instance always points at the most recently constructed manager, and constructing a
 * new one first releases the previous one. Registered ICanFreeUpMemory objects are kept in a list
 * that this class only adds to and clears.
 */
package com.WelraNo.Doodledroid;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

public class MemoryManager {
    
    private LinkedList<ICanFreeUpMemory> dynamicMemoryObjects;
    /**
     * Weak references let the tracking list record bitmaps without keeping them from being
     * collected.
     */
    private LinkedList<WeakReference<Bitmap>> bitmaps;
    public static MemoryManager instance;
    
    /**
     * Returns its argument so allocator bodies can wrap creation in one expression; a null result
     * is recorded too.
     */
    private Bitmap addBmp(Bitmap bmp){
        bitmaps.add(new WeakReference<Bitmap>(bmp));
        return bmp;
    }
    
    /**
     * Replacing instance here means callers of MemoryManager.instance switch to this manager, and
     * bitmaps created by the old one are recycled.
     */
    public MemoryManager(){
        
        if(MemoryManager.instance != null) MemoryManager.instance.release();
        dynamicMemoryObjects = new LinkedList<>();
        bitmaps = new LinkedList<>();
        MemoryManager.instance = this;
        
    }
    
    /**
     * Adds a dynamic memory object.
     * @param object The object to add.
     */
    public void AddDynamicMemoryObject(ICanFreeUpMemory object){
        dynamicMemoryObjects.add(object);
    }
    
    /**
     * Clears instance before recycling, so code that reads MemoryManager.instance afterwards sees
     * null. Each live, not yet recycled bitmap is recycled, and a failure on one bitmap is logged
     * so the loop continues with the rest.
     */
    public void release(){
        dynamicMemoryObjects.clear();
        instance = null;
        ListIterator<WeakReference<Bitmap>> iter = bitmaps.listIterator();
        while(iter.hasNext()){
            try {
                Bitmap b = iter.next().get();
                if(b != null && !b.isRecycled()) b.recycle();
            } catch (Exception ex){
                DoodleManager.Log("MemoryManager", "Failed to recycle bitmap + " + ex.toString(), DoodleManager.LOG_COURSE);
            }
        }
    }
    
    public Bitmap CreateBitmap(final int width, final int height, final Bitmap.Config config){
        // Uses the retrying path by default.
        return CreateBitmap(width, height, config, true);
    }
    
    /**
     * With retryOnOutOfMemory false, the first OutOfMemoryError returns null without waiting.
     */
    public Bitmap CreateBitmap(final int w, final int h, final Bitmap.Config config, boolean retryOnOutOfMemory) {
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(Bitmap.createBitmap(w, h, config));
            }
        }.TryAllocate(retryOnOutOfMemory);
    }
    
    /**
     * Arrays go through the same retry loop but are not added to the bitmap list, so release does
     * not touch them.
     */
    public int[] CreateIntArray(final int length){
        return new Allocator<int[]>(){
            @Override
            public int[] CreateObject(){
                return new int[length];
            }
        }.TryAllocate(true);
    }
    
    public byte[] CreateByteArray(final int length){
        return new Allocator<byte[]>(){
            @Override
            public byte[] CreateObject(){
                return new byte[length];
            }
        }.TryAllocate(true);
    }
    
    public Bitmap CreateBitmap(final Bitmap imageBmp, final int x, final int y,
            final int width, final int height,
            final Matrix matrix, final boolean filter){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(Bitmap.createBitmap(imageBmp, x, y, width, height, matrix, filter));
            }
        }.TryAllocate(true);
    }
    
    public Bitmap CreateScaledBitmap(final Bitmap orig, final int width, final int height, final boolean filter){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(Bitmap.createScaledBitmap(orig, width, height, filter));
            }
        }.TryAllocate(true);
    }
    
    public Bitmap DecodeResource(final Resources res, final int id, final BitmapFactory.Options opts){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(BitmapFactory.decodeResource(res, id, opts));
            }
        }.TryAllocate(true);
    }
    
    public Bitmap DecodeResource(final Resources res, final int id){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(BitmapFactory.decodeResource(res, id));
            }
        }.TryAllocate(true);
    }
    
    public Bitmap CopyBitmap(final Bitmap input, final Bitmap.Config config, final boolean mutable){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(input.copy(config, mutable));
            }
        }.TryAllocate(true);
    }
    
    /**
     * BitmapFactory.decodeFile returns null for an unreadable file, and TryAllocate passes that
     * null straight back without retrying.
     */
    public Bitmap BitmapFactoryDecodeFile(final String absolutePath){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject(){
                return addBmp(BitmapFactory.decodeFile(absolutePath));
            }
        }.TryAllocate(true);
    }
    
    /**
     * This is the body that can throw IOException, which TryAllocate logs before returning null.
     */
    public Bitmap GetBitmapFromMediaStore(final ContentResolver cr, final Uri uri){
        return new Allocator<Bitmap>(){
            @Override
            public Bitmap CreateObject() throws IOException{
                return addBmp(MediaStore.Images.Media.getBitmap(cr, uri));
            }
        }.TryAllocate(true);
    }
    
    /**
     * Subclasses override CreateObject with the actual allocation, and TryAllocate runs it inside
     * the retry loop.
     */
    private class Allocator<T> {
        public T TryAllocate(boolean retryOnOutOfMemory){
            T result = null;
            // Allows at most 10 attempts. If every attempt hits OutOfMemoryError, the loop sleeps
            // 10 times 300ms, about 3 seconds in total, and then returns null.
            for(int i=0; result == null && i < 10; i++){
                try{
                    result = CreateObject();
                    // A null from CreateObject counts as a final failure, not as a reason to
                    // retry.
                    if(result == null) return null;
                } catch(OutOfMemoryError e) { 
                    if(!retryOnOutOfMemory) return null;
                    DoodleManager.Log("MemoryManager", "Forcing GC", DoodleManager.LOG_COURSE);
                    // A collection is requested only after the first failure; later attempts just
                    // wait.
                    if(i == 0) System.gc();
                    try{
                        Thread.sleep(300);
                        DoodleManager.Log("MemoryManager", "Waiting for GC 300ms x " + i, DoodleManager.LOG_COURSE);
                    } catch(InterruptedException ex){
                        DoodleManager.Log("MemoryManager", "Interrupt exception while calling thread sleep", DoodleManager.LOG_COURSE);
                    }
                } catch(FileNotFoundException ex) {
                    DoodleManager.Log("MemoryManager", "File not found in MemoryManager", DoodleManager.LOG_COURSE);
                    return null;
                } catch(IOException ex) {
                    DoodleManager.Log("DD", "IO Exception in MemoryManager", DoodleManager.LOG_COURSE);
                    return null;
                }
            }
            return result;
        }
        
        /**
         * The default body returns null, so an Allocator whose CreateObject is not overridden
         * yields null at once.
         */
        public T CreateObject() throws IOException {
            return null;
        }
    }
    
}
