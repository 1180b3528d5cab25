/*
 * Checks that Diagnostics reports the mean capture time and a deduplicated list of error keys,
 * then starts empty on the next call.
 */
package com.amplitude.android.sessionreplay

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class DiagnosticsTest {
    @Test
    fun reportsMeanCaptureAndErrorSetThenStartsOver() {
        val gson = Gson()
        // Clears whatever earlier code left in the shared object.
        Diagnostics.toJsonAndClear(gson)
        // The mean of 10, 20 and 60 ms is 30.
        listOf(10L, 20L, 60L).forEach(Diagnostics::trackCaptureMs)
        Diagnostics.trackError(IllegalStateException(), "capture")
        // The same error twice gives one entry; each key is the exception class or message, an
        // underscore, then the context.
        repeat(2) { Diagnostics.trackError("boom", "upload") }
        assertEquals(
            """{"captureMs":[30],"errorMessages":["java.lang.IllegalStateException_capture","boom_upload"]}""",
            Diagnostics.toJsonAndClear(gson),
        )
        assertEquals("""{"captureMs":[],"errorMessages":[]}""", Diagnostics.toJsonAndClear(gson))
    }
}
