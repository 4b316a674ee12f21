/*
 * Runs reportJob on the IO dispatcher. Note that fileName and recordingUri swap positions in the
 * call.
 */
package app.brabevik

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportLauncher(
    partIndex: Int, context: Context, recordingUri: String, fileName: String,
    rrcUri: String?, uploadRecording: Boolean,
) {
    withContext(Dispatchers.IO) { reportJob(partIndex, context, fileName, recordingUri, rrcUri, uploadRecording) }
}
