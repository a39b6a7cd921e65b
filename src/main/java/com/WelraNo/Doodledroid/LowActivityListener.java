/*
 * Declares a single callback, onLowActivity, that returns a boolean to its caller.
 */
package com.WelraNo.Doodledroid;

public interface LowActivityListener {
    
    public boolean onLowActivity();
    
}
