/*
 * Maps MotionEvent actions and meta state onto this package's pen codes and decides whether an
 * event came from a pen. Four static flags, set through package-private setters by the activity
 * and input-method classes, are shared by the whole process. Once pen mode is enabled, PenButton
 * and isPenEvent read those key-driven flags instead of the event.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEvent {

    public static final int PEN_MOVE_BUTTON1_DOWN = 261; // 0x105
    public static final int PEN_MOVE_BUTTON1_UP = 262; // 0x106
    public static final int PEN_MOVE_BUTTON2_DOWN = 517; // 0x205
    public static final int PEN_MOVE_BUTTON2_UP = 518; // 0x206
    public static final int SOURCE_PEN_TOUCHSCREEN = 16386; // 0x4002
    public static final int PEN_ACTION_DOWN = 30;
    public static final int PEN_ACTION_MOVE = 32;
    public static final int PEN_ACTION_UP = 31;
    public static final int PEN_BUTTON1 = 41;
    public static final int PEN_BUTTON2 = 42;
    public static final int PEN_BUTTON_NONE = 40;
    /**
     * Button flags are set true only while penTouchActive holds, but key-up clears them
     * regardless.
     */
    private static boolean button1Down;
    private static boolean button2Down;
    private static boolean penEnabled;
    private static boolean penTouchActive;

    public static int PenAction(MotionEvent event)
    {
        // Offsets the raw action by 30: ACTION_DOWN 0 gives 30, ACTION_UP 1 gives 31 and
        // ACTION_MOVE 2 gives 32; other or pointer-indexed actions give values outside these
        // constants.
        return PEN_ACTION_DOWN + event.getAction();
    }

    public static int PenButton(MotionEvent event)
    {
        // Button 1 wins when both flags are set. With neither set, or with pen mode off, the
        // result is 40 plus the meta state, so no modifiers yields PEN_BUTTON_NONE.
        if(penEnabled)
        {
            if(button1Down)
                return PEN_BUTTON1;
            if(button2Down)
                return PEN_BUTTON2;
        }
        return PEN_BUTTON_NONE + event.getMetaState();
    }

    public PenEvent()
    {
    }

    static void setPenEnabled(boolean enabled)
    {
        penEnabled = enabled;
    }

    static boolean getPenTouchActive() { return penTouchActive; }
    static void setPenTouchActive(boolean active) { penTouchActive = active; }
    static void setButton1Down(boolean down) { button1Down = down; }
    static void setButton2Down(boolean down) { button2Down = down; }

    public static void enablePenEvent(Activity activity, boolean enabled)
    {
        try {
            Class c;
            // Failures to find or call the same-named class in the parent package are swallowed,
            // so without it this does nothing; other runtime exceptions still reach the caller.
            if((c = Class.forName("com.htc.pen.PenEvent")) != null)
            {
                Method method;
                if((method = c.getMethod("enablePenEvent", new Class[] {
                    Activity.class, Boolean.TYPE
                })) != null)
                    method.invoke(null, new Object[]{
                        activity, Boolean.valueOf(enabled)
                    });
            }
        } catch(ClassNotFoundException e) {
        } catch(NoSuchMethodException e) {
        } catch(InvocationTargetException e) {
        } catch(IllegalAccessException e) {
        }
    }

    public static boolean hasPenEvent(Context context)
    {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for(int j = 0; j < features.length; j++)
        {
            if("android.hardware.touchscreen.pen".equals(features[j].name))
                return true;
        }
        return false;
    }

    public static boolean isPenEvent(MotionEvent event)
    {
        // Without pen mode, the source must contain every bit of SOURCE_PEN_TOUCHSCREEN, not just
        // one of them.
        if(penEnabled)
            return penTouchActive;
        else
            return (SOURCE_PEN_TOUCHSCREEN & event.getSource()) == SOURCE_PEN_TOUCHSCREEN;
    }

}
