package app.brabevik

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activityTaskJob(activity: com.example.brabevik.MainActivity, text: String): Any? {
    // LicenseActivator is the compiled suspend block: it runs on the IO dispatcher, and its result
    // (the server's answer) is returned as is.
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    val t = withContext(Dispatchers.IO, LicenseActivator(activity, null, text) as suspend CoroutineScope.() -> Any?)
    return t
}
