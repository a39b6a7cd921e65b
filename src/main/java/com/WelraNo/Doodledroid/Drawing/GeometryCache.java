/*
 * Fixed-size store of six-float vertex records, kept as a doubly linked list with the newest
 * record first. add moves the tail node to the head and overwrites it, so once the list is full
 * the oldest record is reused; count stops growing at the buffer size. Reading starts with
 * initCursor and continues with getNext calls that walk from the head until count records have
 * been returned.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Point;

public class GeometryCache {
    private class GeomItem
    {
        public GeomItem(int vertices){
            Points = new float[vertices];
        }
        public float[] Points;
        public GeomItem Next;
        public GeomItem Prev;
    }

    private GeomItem head;
    private GeomItem tail;
    private int size = 0;
    private int count = 0;
    private GeomItem cursorItem;
    private int index = -1;

    /**
     * bufferSize must be at least 2: add reads tail.Prev and then sets tail.Next, which fails when
     * the list has one node or none.
     */
    public GeometryCache(int bufferSize)
    {
        size = bufferSize;
        count = 0;
        GeomItem cursor = null;
        GeomItem item;
        for(int i=0;i<bufferSize;i++)
        {
            item = new GeomItem(6);//Hardcoded vertex count per item
            if(cursor==null)
                head = item;
            else
                cursor.Next = item;
            item.Prev = cursor;

            if(i==bufferSize-1)
                tail = item;
            cursor = item;
        }
    }

    public void add(float[] vertices)
    {
        GeomItem oldHead = head;
        GeomItem newTail = tail.Prev;
        //Promote tail to new head
        head = tail;
        GeomItem item = head;
        item.Next = oldHead; //Connect newHead to oldHead
        //Unlink the head item from the tail
        head.Prev = null;
        oldHead.Prev = head;//Connect old head to new head
        //Set the new tail to the old tail's predecesor and unlink the tail from the next
        tail = newTail;
        tail.Next=null;

        //Increase count
        count = Math.min(size,++count);

        // Copies as many values as the node holds, which is six, so vertices needs at least six
        // entries; any extra entries are ignored.
        for(int i=0;i< item.Points.length;i++)
        {
            item.Points[i] = vertices[i];
        }

    }

    public static int vertVal(Point[] vert)
    {
        int sum = 0;
        for(int i=0;i<vert.length;i++)
        {
            // Sums every coordinate; for example, points (1,2) and (3,4) give 10.
            sum += vert[i].x + vert[i].y;
        }
        return sum;
    }
    public static int vertVal(float[] vert)
    {
        int sum = 0;
        for(int i=0;i<vert.length;i++)
        {
            // Each value is truncated toward zero before it is added.
            sum += (int) vert[i];
        }
        return sum;
    }

    private String vertToString(float[] vert)
    {
        String result = "(";
        for(int i=0;i<vert.length;i++){
            result += vert[i] + " ";
        }
        result += ")";
        return result;
    }

    public void initCursor() {
        index = -1;
    }

    public void clear()
    {
        // Resets only count; node contents stay. After initCursor, getNext still returns the head
        // once even when count is 0.
        count = 0;
    }

    public float[] getNext() {

        if(index == -1)
        {
            cursorItem = head;
            index = 0;
            return cursorItem.Points;
        }
        else if(index >= count-1)
        {
            return null;
        }
        else
        {
            cursorItem = cursorItem.Next;
            index++;
            return cursorItem.Points;
        }
    }

    public int getCount() {
        return count;
    }
}
