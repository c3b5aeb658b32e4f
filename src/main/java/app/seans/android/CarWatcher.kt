package app.seans.android

import android.app.Activity

object CarWatcher {
    /**
     * Neither the activity nor the callback is retained or used.
     */
    fun start(activity: Activity, onChange: (Boolean) -> Unit) {
        // No car-connection signal is observed; onChange is never called.
    }
}
