/*
 * Base activity that tracks pen state from keys and routes pen events to one registered view.
 * onCreate checks the system pen feature. onResume then either turns on PenEvent's shared pen mode
 * or, below Honeycomb and without the feature, enables pen events and a handler through
 * reflection. P or Q marks a pen touch, 1 and 2 mark buttons during a touch, and the menu keys
 * toggle pen events on older releases.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEventActivity extends Activity {
    /**
     * True when the system lacks the pen feature; this decides which branch onResume takes.
     */
    private boolean penUnsupported;
    private int screenHeight;
    private View penView;

    private static void invokeEnablePenEvent(Activity hostActivity, final boolean enabled)
    {
        try {
            Class c;
            if((c = Class.forName("com.htc.pen.PenEvent")) != null)
            {
                Method method;
                if((method = c.getMethod("enablePenEvent", new Class[] {
                    Activity.class, Boolean.TYPE
                })) != null)
                    method.invoke(null, new Object[]{
                        hostActivity, Boolean.valueOf(enabled)
                    });
            }
        } catch(ClassNotFoundException e) {
        } catch(NoSuchMethodException e) {
        } catch(InvocationTargetException e) {
        } catch(IllegalAccessException e) {
        }
    }

    /**
     * Returns false if the class lookup, the (Activity, boolean) method lookup or the call fails,
     * and true otherwise; onResume ignores the result.
     */
    private static boolean invokeSetPenEventHandler(Activity hostActivity)
    {
        try {
            Class c;
            if((c = Class.forName("com.htc.pen.PenEvent")) != null)
            {
                Method method;
                if((method = c.getMethod("setPenEventHandler", new Class[] {
                    Activity.class, Boolean.TYPE
                })) != null)
                    method.invoke(null, new Object[]{
                        hostActivity, Boolean.valueOf(true)
                    });
            }
        } catch(ClassNotFoundException e) {
            return false;
        } catch(NoSuchMethodException e) {
            return false;
        } catch(InvocationTargetException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        }
        return true;
    }

    public boolean dispatchPenEvent(MotionEvent event)
    {
        return onPenEventReceived(event);
    }

    public void getScreenHeight()
    {
        // Stores the display height, not the window's, for the Y offset in onPenEventReceived. It
        // is reread on configuration change because rotation changes it.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getScreenHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(!PenEvent.hasPenEvent(this))
            penUnsupported = true;
        getScreenHeight();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first Back press is consumed; auto-repeats fall through to super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        // Button presses count only during an active pen touch, so pressing 1 before P or Q leaves
        // the flag false.
        if(keyCode == KeyEvent.KEYCODE_1)
        {
            if(PenEvent.getPenTouchActive())
                PenEvent.setButton1Down(true);
        } else
        if(keyCode == KeyEvent.KEYCODE_2)
        {
            if(PenEvent.getPenTouchActive())
                PenEvent.setButton2Down(true);
        } else
        if(keyCode == KeyEvent.KEYCODE_M || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK || keyCode == KeyEvent.KEYCODE_MUSIC)
        {
            if(event.getRepeatCount() == 0)
                onPenMenuDown();
        } else
        if(keyCode == KeyEvent.KEYCODE_P || keyCode == KeyEvent.KEYCODE_Q)
            PenEvent.setPenTouchActive(true);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Release clears a button flag even when no touch is active, and releasing P or Q ends the
        // touch without clearing buttons still held.
        if(keyCode == KeyEvent.KEYCODE_1)
            PenEvent.setButton1Down(false);
        else
        if(keyCode == KeyEvent.KEYCODE_2)
            PenEvent.setButton2Down(false);
        else
        if(keyCode == KeyEvent.KEYCODE_M || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK || keyCode == KeyEvent.KEYCODE_MUSIC)
        {
            if(event.getRepeatCount() == 0)
                onPenMenuUp();
        } else
        if(keyCode == KeyEvent.KEYCODE_P || keyCode == KeyEvent.KEYCODE_Q)
            PenEvent.setPenTouchActive(false);
        return super.onKeyUp(keyCode, event);
    }

    public boolean onPenEventReceived(MotionEvent event)
    {
        if(penView != null)
        {
            // Shift the Y coordinate from screen space into the registered view
            float offset = screenHeight - penView.getHeight();
            // The event is changed in place, so the caller also sees the shifted coordinates. With
            // a screen 800 high and a view 760 tall, offset is 40 and y 100 becomes 60. Returning
            // false when no view is registered tells the caller the event was not taken.
            event.setLocation(event.getX(), event.getY() - offset);
            penView.dispatchTouchEvent(event);
            return true;
        } else
        {
            return false;
        }
    }

    public void onPenMenuDown()
    {
        // Only API 10 and below disable pen events while a menu key is held; onPenMenuUp turns
        // them back on.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            return;
        else
            invokeEnablePenEvent(this, false);
    }

    public void onPenMenuUp()
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            return;
        else
            invokeEnablePenEvent(this, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // With the feature present, only the shared static flag is set, which changes PenButton
        // and isPenEvent for every caller in the process.
        if(!penUnsupported)
        {
            PenEvent.setPenEnabled(true);
            return;
        }
        // The reflective path runs only when the feature is missing and the device is below API
        // 11; on newer devices without the feature neither branch does anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            invokeEnablePenEvent(this, true);
            invokeSetPenEventHandler(this);
        }
    }

    public void registerView(View view)
    {
        penView = view;
    }

    @Override
    public void setContentView(View view)
    {
        // Only this View overload registers the view; a layout set by resource ID needs an
        // explicit registerView call.
        super.setContentView(view);
        registerView(view);
    }


}
