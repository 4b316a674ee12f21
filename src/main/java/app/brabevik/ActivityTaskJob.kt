package app.brabevik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activityTaskJob(activity: com.example.brabevik.MainActivity, text: String): Any? {
    // The LicenseActivator constructor runs on the IO dispatcher, and the object is returned as
    // is.
    val t = withContext(Dispatchers.IO) { LicenseActivator(activity, text) }
    return t
}
