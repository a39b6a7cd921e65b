/*
 * Application subclass exposing one shared, nullable Activity reference.
 */
package com.WelraNo.Doodledroid

import android.app.Activity
import android.app.Application

class App : Application() {
    companion object {

        /**
         * Starts null; DoodleManager.brushDirectory dereferences it with !!, so assign it first.
         */
        var mainActivity: Activity? = null
    }

}
