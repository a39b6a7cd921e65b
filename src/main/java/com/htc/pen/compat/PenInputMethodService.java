/*
 * Input-method counterpart of PenEventActivity that keeps the same key-driven pen flags in
 * PenEvent. It picks its pen path once in onCreate instead of on each resume. It has no Back-key
 * handling and forwards pen events to the registered view without shifting them. It passes the
 * service itself as the context for its reflective calls.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenInputMethodService extends InputMethodService {
    /**
     * Set in onCreate from the system pen feature and read only there.
     */
    private boolean penSupported;
    private View penView;

    /**
     * The looked-up method declares an Activity parameter, so a context that is not an Activity
     * makes invoke throw IllegalArgumentException. This copy also catches and ignores that.
     */
    private static void invokeEnablePenEvent(Context context, final boolean enabled)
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
                        context, Boolean.valueOf(enabled)
                    });
            }
        } catch(ClassNotFoundException e) {
        } catch(NoSuchMethodException e) {
        } catch(InvocationTargetException e) {
        } catch(IllegalAccessException e) {
        } catch(IllegalArgumentException e) {
        }
    }

    /**
     * Looks up a (Context, boolean) signature, unlike the activity version, and returns false when
     * the lookup or the call fails.
     */
    private static boolean invokeSetPenEventHandler(Context context)
    {
        try {
            Class c;
            if((c = Class.forName("com.htc.pen.PenEvent")) != null)
            {
                Method method;
                if((method = c.getMethod("setPenEventHandler", new Class[] {
                    Context.class, Boolean.TYPE
                })) != null)
                    method.invoke(null, new Object[]{
                        context, Boolean.valueOf(true)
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

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if(PenEvent.hasPenEvent(this))
            penSupported = true;
        // The reflective fallback runs once, at service creation, and only below API 11 when the
        // feature is missing.
        if(penSupported)
            PenEvent.setPenEnabled(penSupported);
        else
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            invokeEnablePenEvent(this, true);
            invokeSetPenEventHandler(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // As in the activity, 1 and 2 register only during a P or Q touch, and the menu keys act
        // on the first press only.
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
        // Releases clear the button and touch flags unconditionally, independent of each other.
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
        // The offset is fixed at zero, so the location is rewritten unchanged.
        float offset = 0.0F;
        event.setLocation(event.getX(), event.getY() - offset);
        if(penView != null)
        {
            penView.dispatchTouchEvent(event);
        }
        // Returns true even when no view is registered, so callers always treat the event as
        // handled.
        return true;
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

    /**
     * Nothing in this class registers a view automatically; without this call pen events reach no
     * view.
     */
    public void registerView(View view)
    {
        penView = view;
    }

}
