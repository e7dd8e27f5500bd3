// Stands in for anko's doAsync/activityUiThread (org.jetbrains.anko, not served): the block runs on a
// background thread and posts back to the activity's UI thread while the activity is alive.
package org.jetbrains.anko

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

private val backgroundExecutor = Executors.newCachedThreadPool()

class AnkoAsyncContext<T>(internal val weakRef: WeakReference<T>)

fun <T : Activity> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    backgroundExecutor.execute { context.task() }
}

fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: (T) -> Unit) {
    val activity = weakRef.get() ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    activity.runOnUiThread { f(activity) }
}
