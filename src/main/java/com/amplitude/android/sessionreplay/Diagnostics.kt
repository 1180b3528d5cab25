/*
 * Collects capture timings and error strings, each written as a class name or message joined to a
 * source by an underscore, in one shared ErrorReport. toJsonAndClear turns that report into JSON
 * with a single average capture time, then resets it so each report covers only the calls made
 * since the previous one.
 */
package com.amplitude.android.sessionreplay

import com.google.gson.Gson
import replay.ErrorReport

object Diagnostics {
    private val diagnosticsData: ErrorReport = ErrorReport()

    fun trackCaptureMs(captureMs: Long) {
        val data = diagnosticsData
        // toJsonAndClear divides the total by attemptCount.
        data.attemptCount++
        data.totalCaptureMs += captureMs
    }

    fun toJsonAndClear(gson: Gson): String {
        val data = diagnosticsData
        val attemptCount = data.attemptCount
        if (attemptCount != 0)
            // This is integer division: captures of 10, 20 and 31 ms give 61 / 3 = 20, stored as
            // the only entry. With no captures, the list is left unchanged.
            data.captureTimesMs = mutableListOf(data.totalCaptureMs / attemptCount)
        val json = gson.toJson(data)
        data.errorMessages.clear()
        data.captureTimesMs.clear()
        data.totalCaptureMs = 0
        data.attemptCount = 0
        return json
    }

    fun trackError(throwable: Throwable, source: String) {
        val data = diagnosticsData
        runCatching { data.errorMessages.add("${throwable.javaClass.name}_$source") }
    }

    fun trackError(message: String, source: String) {
        val data = diagnosticsData
        runCatching { data.errorMessages.add("${message}_$source") }
    }
}
