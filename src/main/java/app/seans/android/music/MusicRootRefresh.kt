package app.seans.android.music

import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.Session

/** Watches the session and, when the user signs in or out, or the origin
 *  changes while signed in, reports the new sign-in state and marks the
 *  "root" and "more" children as changed. Returns the function that stops
 *  watching. */
fun watchMusicRoot(
    store: SecretStore,
    sessionChanged: (Boolean) -> Unit,
    notifyChildrenChanged: (String) -> Unit,
): () -> Unit {
    // Only changes after this call notify.
    var signedIn = Session.signedIn(store)
    var origin = Session.origin(store)
    return store.watchSession {
        val nowSignedIn = Session.signedIn(store)
        val nowOrigin = Session.origin(store)
        // An origin change counts only while signed in; one seen while signed out never notifies.
        val originChanged = nowSignedIn && origin != nowOrigin
        // Updated on every event, so a later check compares against the latest origin.
        origin = nowOrigin
        if (signedIn != nowSignedIn || originChanged) {
            signedIn = nowSignedIn
            sessionChanged(nowSignedIn)
            notifyChildrenChanged(MusicTree.ROOT)
            notifyChildrenChanged(MusicTree.MORE)
        }
    }
}
