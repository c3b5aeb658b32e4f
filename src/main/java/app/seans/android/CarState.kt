/*
 * Passes the activity and callback through to CarWatcher.start unchanged.
 */
package app.seans.android

import android.app.Activity

object CarState {
    fun watch(activity: Activity, onChange: (Boolean) -> Unit) {
        CarWatcher.start(activity, onChange)
    }
}
