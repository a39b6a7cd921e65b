/*
 * Runs a background loop that ticks a drawing surface whenever it has work or is invalidated, and
 * otherwise fires one low-activity event after more than ten seconds without a tick. The
 * constructor starts the thread at once, after calling animationStarted on the surface. stopNow
 * clears the flag, waits for the loop to exit, then calls animationStopped. The surface is held
 * only by a weak reference, so the loop does no surface work once that surface is collected or
 * release drops the reference.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.os.Process;

import com.WelraNo.Doodledroid.DoodleManager;

import java.lang.ref.WeakReference;

public class DrawingThread extends Thread {

    /**
     * Volatile so that the write made by stopNow on another thread is seen by the loop on its next
     * check.
     */
    private volatile boolean enabled = false;
    private WeakReference<DrawingSurfaceBase> drawingSurfaceRef;
    private long sleepyTime;
    /**
     * Time of the last tick; run compares it with lastLowActivityTrigger so that only one
     * low-activity event fires for each idle period.
     */
    private long lastDidSomething = System.currentTimeMillis();
    private final long lowActivityMillis = 10000L;
    private final int SLEEP_TIME_ACTIVE = 10;
    private final int SLEEP_TIME_INACTIVE = 200;

    DrawingThread(DrawingSurfaceBase drawingSurface)
    {
        super("DrawingThread");

        sleepyTime = SLEEP_TIME_INACTIVE;//Start resting

        enabled = true;
        drawingSurfaceRef = new WeakReference<DrawingSurfaceBase>(drawingSurface);
        // Called before start(), so the surface is notified before the loop can tick it.
        drawingSurface.animationStarted();

        // Starting here means every instance is already running when the constructor returns;
        // callers have no separate start step.
        start();
    }

    public void stopNow()
    {
        enabled = false;
        if(!isAlive())
            return;

        // join is retried until it completes, so an interrupt on the calling thread cannot make
        // stopNow return while the loop still runs; the interrupt is swallowed.
        boolean retry = true;
        while(retry)
        {
            try{

                join();
                retry = false;

            }catch(InterruptedException e){}
        }

        // Reached only after the loop has exited; it is skipped if release nulled the reference or
        // the surface was collected, and the early return above also skips it when the thread had
        // already finished.
        if(drawingSurfaceRef!=null)
        {
            DrawingSurfaceBase drawingSurface = drawingSurfaceRef.get();
            if(drawingSurface!=null)
                drawingSurface.animationStopped();
        }
    }

    /**
     * Initialised after lastDidSomething, so it starts no older than that value, and no
     * low-activity event can fire until a tick moves lastDidSomething past it.
     */
    long lastLowActivityTrigger = System.currentTimeMillis();
    @Override public void run()
    {
        // Applies to the calling thread, so it is set here: one step above the default priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_MORE_FAVORABLE);
        while(enabled)
        {
            if(drawingSurfaceRef!=null)
            {
                DrawingSurfaceBase drawingSurface = drawingSurfaceRef.get();
                if(drawingSurface!=null)
                {
                    if(drawingSurface.getHasWork() || drawingSurface.invalidated)
                    {
                        drawingSurface.tick();
                        lastDidSomething = System.currentTimeMillis();
                        sleepyTime = SLEEP_TIME_ACTIVE;//Active time.  Low sleep.
                    }
                    else if(drawingSurface.lowActivityListener!=null)
                    {
                        long now = System.currentTimeMillis();
                        long sinceLastActivity = now - lastDidSomething;
                        // Example: a tick at t=1000 sets lastDidSomething=1000. At t=11001 the
                        // idle span is 10001 > 10000, and 1000 is newer than the last trigger, so
                        // the event fires once. The trigger then becomes 1000, which blocks
                        // repeats until another tick.
                        if(sinceLastActivity  > lowActivityMillis && lastLowActivityTrigger < lastDidSomething)
                        {
                            sleepyTime = SLEEP_TIME_INACTIVE;//Rest
                            //Log
                            DoodleManager.Log("DD","Low Activity Triggered",DoodleManager.LOG_FINE);
                            //Fire low activity event from now until the next lastDidSomething activity
                            drawingSurface.lowActivityListener.onLowActivity();
                            //Capture the last time we successfully triggered low activity, to prevent multiple low activities triggering for no activity
                            lastLowActivityTrigger = lastDidSomething;
                        }
                    }
                }
            }

            if(sleepyTime!=0)
            {
                // An interrupt, such as the one sent by release, only cuts this sleep short; the
                // loop keeps going while enabled is true.
                try{ sleep(sleepyTime); } catch(InterruptedException e){};
            }
        }
    }

    /**
     * Wakes the loop and drops the surface reference, so later passes skip all surface work;
     * enabled stays true, so the thread keeps looping until stopNow.
     */
    public void release()
    {
        interrupt();
        drawingSurfaceRef = null;
    }
}
