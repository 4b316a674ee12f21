/*
 * Runs reportJob on the IO dispatcher for one service start. The finally block stops that startId
 * whether the report finishes, returns early or throws.
 */
package app.brabevik

import android.content.Context
import com.example.brabevik.ReportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportServiceJob(
    context: Context, recordingUri: String, fileName: String,
    uploadRecording: Boolean, partIndex: Int, rrcUri: String?,
    service: ReportService, startId: Int,
) {
    try {
        withContext(Dispatchers.IO) { reportJob(partIndex, context, fileName, recordingUri, rrcUri, uploadRecording) }
    } finally {
        service.stopSelf(startId)
    }
}
