/*
 * Decides once whether touch input reports varying pressure, and remembers the answer in the "DD"
 * shared preferences. While the state is Undetected, callers feed raw pressure values to
 * observePressure. After 100 samples, detectPressure settles the state and stores it. Later reads
 * of state come from the cached field or from the stored flag.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities

import android.content.Context
import android.util.Log

import com.WelraNo.Doodledroid.App

object pressureDetector {
    private var _state: PressureDetectorState? = null
    private val _pressureSamples = mutableListOf<Float>()
    private const val MAX_PRESSURE_SAMPLES = 100

    val state: PressureDetectorState
        get() {
            if (_state != null) {
                return _state!!
            }

            val prefs = App.mainActivity!!.getSharedPreferences("DD", Context.MODE_PRIVATE)

            // A missing key means detection never finished, so the state stays Undetected; the
            // stored Boolean only chooses between the two settled states.
            _state = when {
                prefs.contains("PRESSURE_SUPPORT") -> when {
                    prefs.getBoolean("PRESSURE_SUPPORT", false) -> PressureDetectorState.HasPressure
                    else -> PressureDetectorState.NoPressure
                }
                else -> PressureDetectorState.Undetected
            }

            return _state!!
        }

    fun observePressure(rawPressure: Float): PressureDetectorState {
        // Once the state is settled, samples are no longer collected and the cached answer is
        // returned.
        if (state != PressureDetectorState.Undetected) {
            return state
        }

        _pressureSamples.add(rawPressure)

        return when {
            _pressureSamples.size >= MAX_PRESSURE_SAMPLES -> {
                detectPressure()
            }
            else -> state
        }
    }

    private fun detectPressure(): PressureDetectorState {
        val min = _pressureSamples.minOrNull()!!
        val max = _pressureSamples.maxOrNull()!!

        // Any variation at all counts as pressure support: 100 samples all equal to 1.0 give
        // NoPressure, while a single 0.9 among them gives HasPressure.
        val hasPressure = min != max

        val prefs = App.mainActivity!!.getSharedPreferences("DD", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        editor.putBoolean("PRESSURE_SUPPORT", hasPressure)
        _state = if (hasPressure) PressureDetectorState.HasPressure else PressureDetectorState.NoPressure

        Log.d("PRESSURE", if (hasPressure) "DETECTED ${_pressureSamples.joinToString(", ")}" else "NOT DETECTED")

        // commit writes synchronously, so the flag is on disk before the result is returned.
        editor.commit()

        return state
    }
}
