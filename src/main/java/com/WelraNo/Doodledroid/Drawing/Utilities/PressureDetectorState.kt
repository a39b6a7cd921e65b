/*
 * Three outcomes of stylus pressure detection: not yet decided, or settled either way.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities

enum class PressureDetectorState {
    Undetected,
    HasPressure,
    NoPressure
}
