package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import app.AverageDurationMessage
import app.BackgroundRunner
import app.BitmapBase64ErrorMessage
import app.IdGenerator
import app.SafeLogger
import app.SnapshotProfiler
import app.SnapshotSummaryMessage
import app.TreeDiff
import app.ValueComparator
import app.render.ImageContent
import app.render.NodeRenderer
import cache.BitmapPool
import cache.CacheStore
import cache.ViewCache
import capture.SnapshotBuilder
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger
import com.amplitude.core.ServerZone
import com.google.gson.Gson
import curtains.touchEventInterceptors
import masking.toBase64
import model.IncrementalSnapshotEvent
import model.IncrementalSource
import model.LayoutNode
import model.NodeType
import model.RREventType
import model.SessionEvent
import model.ViewNode
import network.ReplayUploadSession
import network.ThrottleState
import network.WriteQueueMessage
import network.WriteQueueMessageType
import persistence.FileReplayStorage
import replay.AttachViewLog
import replay.ConfigChangedHandlerRef
import replay.DetachViewLog
import replay.OptOutLogMessage
import replay.RegisterCallbacksError
import replay.SampleRateDecider
import replay.SchedulerFactory
import replay.SequenceStorage
import replay.SnapshotCompleteLog
import replay.SnapshotErrorLog
import replay.StorageFlushJob
import replay.StorageLimitEnforcer
import replay.StoreEventsRef
import replay.TouchEventListener
import viewtracking.ViewListeners
import viewtracking.ViewTracker
import webview.WebViewInjector
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Records one session of the app: each resumed activity's screen is snapshotted into rrweb events
 * (masking private views), with its touches and tagged WebViews; events are stored in block files
 * and uploaded on [flush], under the config fetched from the config server.
 *
 * The upload server's address is given by [uploadServerUrl]; [configServerUrl], when set, takes
 * the place of the [serverZone]'s config server. [dailyUploadLimit], when set, is the number of
 * blocks uploaded a day; the rest wait on disk for a later day.
 */
class SessionReplay(
    context: Context,
    private val apiKey: String,
    val sessionId: Long,
    sampleRate: Double = 0.0,
    private val optOut: Boolean = false,
    logger: Logger? = null,
    serverZone: ServerZone = ServerZone.US,
    private val maskLevel: MaskLevel = MaskLevel.MEDIUM,
    enableRemoteConfig: Boolean = true,
    private val internalOptions: InternalOptions = InternalOptions(),
    uploadServerUrl: String,
    configServerUrl: String? = null,
    dailyUploadLimit: Int? = null,
) {
    /**
     * The application context is held because this object outlives activities, and the cast in
     * init needs an Application.
     */
    private val appContext: Context = context.applicationContext

    /** Wall-clock time, in ms, that event timestamps are taken from. */
    internal val time: Long get() = System.currentTimeMillis()
    internal val sessionReplayLogger = SafeLogger(logger)
    internal val storageLimitBytes: Long = internalOptions.maxStorageBytes
    /**
     * incrementAndGet makes the first event 1. A meta and full snapshot pair takes two consecutive
     * numbers.
     */
    internal val snapshotSequence = AtomicLong(0)
    internal val replayState = ViewTracker()
    internal val backgroundProcessor = SchedulerFactory()

    private val dispatchers = BackgroundRunner()
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val storage = FileReplayStorage(
        File(appContext.filesDir, "amp-session-replay"),
        sessionId,
        SequenceStorage(this, appContext, sessionReplayLogger),
        appContext,
        sessionReplayLogger,
    )
    internal val uploadSession = ReplayUploadSession(
        storage,
        dispatchers,
        sessionReplayLogger,
        apiKey,
        uploadServerUrl,
        internalOptions.pack,
        dailyUploadLimit?.let { ThrottleState(true, it, dispatchers) },
    )
    private val viewCache = ViewCache(PrivacyConfig(maskLevel), sessionReplayLogger)
    private val webViewInjector = WebViewInjector(StoreEventsRef(this), sessionReplayLogger, appContext)
    private val snapshotBuilder = SnapshotBuilder(sessionReplayLogger, viewCache, CacheStore(true), webViewInjector)

    /**
     * onConfigChangedHandler replaces this whole, and shouldRecord reads it on the main thread.
     */
    @Volatile
    private var samplingConfig = SamplingConfig(captureEnabled = true, sampleRate = sampleRate)

    @Volatile
    private var sampleRateDecider = SampleRateDecider(sampleRate)

    /** Screens with a snapshot already requested and not yet taken. */
    private val pendingSnapshots = HashSet<View>()

    /** The screen and tree of the last stored snapshot; read and written on [backgroundProcessor] only. */
    private var lastScreen: View? = null
    private var lastRoot: LayoutNode? = null

    private val configManager = ConfigManager(
        apiKey,
        optOut,
        enableRemoteConfig,
        SessionReplayConfig(PrivacyConfig(maskLevel), samplingConfig),
        configServerUrl?.let { RemoteConfigServer(it, sessionReplayLogger) }
            ?: RemoteConfigServer(serverZone, sessionReplayLogger),
        storage,
        dispatchers,
        sessionReplayLogger,
    )

    /**
     * Only resume and pause act. A screen is watched from its resume until its pause.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = attachToWindow(activity.window)

        override fun onActivityPaused(activity: Activity) = detachFromView(activity.window.decorView)

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Callbacks are registered last, and they only see later lifecycle events. An activity already
     * resumed before this is never attached.
     */
    init {
        SnapshotProfiler.logger = sessionReplayLogger
        logSampling()
        uploadSession.start()
        configManager.fetchRemoteConfig(appContext, LIBRARY, ConfigChangedHandlerRef(this))
        // If the application context is not an Application, the cast throws. The error is logged,
        // no screen is ever attached, and the rest of setup stays.
        try {
            (appContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbacks)
        } catch (e: Throwable) {
            sessionReplayLogger.errorLazy(RegisterCallbacksError(e))
        }
    }

    /**
     * Records while the session is not opted out, capture is enabled and the session is sampled.
     */
    internal fun shouldRecord(): Boolean =
        !optOut && samplingConfig.captureEnabled != false && sampleRateDecider.isSampled(sessionId)

    /**
     * Privacy changes are applied on the main thread, where the cache is used. Sampling changes
     * are applied here, directly.
     */
    internal fun onConfigChangedHandler(oldConfig: SessionReplayConfig, newConfig: SessionReplayConfig) {
        val privacyConfig = newConfig.privacyConfig ?: PrivacyConfig(maskLevel)
        // Captures made under the old config are dropped, on the main thread that uses the cache.
        mainHandler.post {
            if (privacyConfig != viewCache.privacyConfig) {
                viewCache.privacyConfig = privacyConfig
                viewCache.preDrawCache.evictAll()
            }
        }
        // A config without sampling keeps the current sampling and skips the log.
        val sampling = newConfig.samplingConfig ?: return
        samplingConfig = sampling
        // A missing rate is passed as 0.0.
        sampleRateDecider = SampleRateDecider(sampling.sampleRate ?: 0.0)
        logSampling()
    }

    private fun logSampling() {
        // Logs only for a session that is not opted out but falls outside the sample.
        if (!optOut && !sampleRateDecider.isSampled(sessionId)) {
            sessionReplayLogger.infoLazy(OptOutLogMessage(this))
        }
    }

    /**
     * Hands each event to the storage writer, then keeps the storage under its limit.
     */
    internal fun storeEventsForSession(events: List<Any>, sessionId: Long) {
        for (event in events) {
            if (internalOptions.logPayloads) {
                sessionReplayLogger.debugLazy { "[$sessionId] ${gson.toJson(event)}" }
            }
            // trySend does not suspend, so when the channel is full or closed, the event is
            // dropped. Every element must be a SessionEvent, or the cast throws.
            uploadSession.inputChannel.trySend(WriteQueueMessage(WriteQueueMessageType.WRITE, event as SessionEvent))
        }
        // The limit is checked after every batch, on the storage dispatcher.
        dispatchers.launch { StorageLimitEnforcer(this@SessionReplay)() }
    }

    /**
     * Writes out what is stored so far, then runs an upload pass.
     */
    fun flush() {
        // Queued behind the snapshots and touches already handed to the background processor, and
        // on the storage dispatcher behind their writes.
        backgroundProcessor.submit {
            // The upload pass is sent only after the flush job returns in the same coroutine, so
            // it sees the files just written.
            dispatchers.launch {
                StorageFlushJob(this@SessionReplay)()
                uploadSession.pipelineChannel.send(FLUSH_PASS)
            }
        }
    }

    /** The screen's first snapshot follows its first layout, through the listeners. */
    private fun attachToWindow(window: Window) {
        val view = window.decorView
        sessionReplayLogger.debugLazy(AttachViewLog(view))
        // A window already in the map gets no second set of listeners.
        if (replayState.listenersByView.containsKey(view)) return
        // Pre-draw fires every frame. Returning true lets the frame draw, and requestSnapshot
        // collapses the repeats.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            requestSnapshot(view)
            true
        }
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { requestSnapshot(view) }
        val touchEventListener = TouchEventListener(this)
        view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        window.touchEventInterceptors += touchEventListener
        replayState.listenersByView[view] = ViewListeners(preDrawListener, globalLayoutListener, window, touchEventListener)
        replayState.trackedViews.add(view)
        replayState.isTracking = true
    }

    private fun detachFromView(view: View) {
        sessionReplayLogger.debugLazy(DetachViewLog(view))
        replayState.untrackView(view)
        // Stays true while any other screen is still tracked.
        replayState.isTracking = replayState.trackedViews.isNotEmpty()
    }

    private fun requestSnapshot(view: View) {
        // While a request for this view is posted and not yet run, further requests from pre-draw
        // or layout are dropped.
        if (!pendingSnapshots.add(view)) return
        mainHandler.post {
            pendingSnapshots.remove(view)
            // A screen paused between the post and its run is skipped.
            if (replayState.trackedViews.contains(view)) takeSnapshot(view)
        }
    }

    /** Builds the tree on the main thread; the rest runs on the background processor. */
    private fun takeSnapshot(view: View) {
        // A screen not laid out yet has nothing to show; its layout asks again.
        if (!shouldRecord() || view.width == 0 || view.height == 0) return
        // Taken before buildTree, so elapsedMs includes the main-thread build.
        val start = System.currentTimeMillis()
        val root = try {
            snapshotBuilder.buildTree(view)
        } catch (e: Throwable) {
            sessionReplayLogger.errorLazy(SnapshotErrorLog(e))
            Diagnostics.trackError(e, SNAPSHOT_SOURCE)
            null
        } ?: return
        // The size is read on the main thread, before the hand-off, so it matches the tree just
        // built.
        val width = view.width
        val height = view.height
        backgroundProcessor.submit { processSnapshot(view, root, width, height, start) }
    }

    private fun processSnapshot(view: View, root: LayoutNode, width: Int, height: Int, start: Long) {
        try {
            renderImages(root)
            val images = ArrayList<ImageContent>()
            val previousRoot = lastRoot
            val timestamp = time
            // A new screen, or no earlier tree, gets meta plus full snapshot. The same screen gets
            // one mutation, or nothing when unchanged.
            val events = if (lastScreen !== view || previousRoot == null) {
                val rendered = NodeRenderer.buildNode(root, images)
                listOf(
                    SessionEvent(RREventType.META.value, timestamp, mapOf("href" to "", "width" to width, "height" to height), snapshotSequence.incrementAndGet()),
                    SessionEvent(RREventType.FULL_SNAPSHOT.value, timestamp, fullSnapshotData(rendered, images), snapshotSequence.incrementAndGet()),
                )
            } else {
                listOfNotNull(mutationData(previousRoot, root, images)?.let { IncrementalSnapshotEvent(it, timestamp, snapshotSequence.incrementAndGet()) })
            }
            // Set even when no event came out, so the next diff is against this tree.
            lastScreen = view
            lastRoot = root
            if (events.isNotEmpty()) storeEventsForSession(events, sessionId)
            // Covers the build on the main thread, the wait in the queue and the processing here.
            val elapsedMs = System.currentTimeMillis() - start
            sessionReplayLogger.debugLazy(SnapshotCompleteLog(elapsedMs))
            Diagnostics.trackCaptureMs(elapsedMs)
            profile(root, elapsedMs)
        } catch (e: Throwable) {
            sessionReplayLogger.errorLazy(SnapshotErrorLog(e))
            Diagnostics.trackError(e, SNAPSHOT_SOURCE)
        }
    }

    /** Each captured view's bitmap becomes its node's image data. */
    private fun renderImages(node: LayoutNode) {
        node.capture?.target?.let { capture ->
            capture.renderBitmap()?.let { bitmap ->
                try {
                    // When encoding throws, the node keeps no image data and the snapshot still
                    // goes on.
                    node.imageData = bitmap.toBase64()
                } catch (e: Throwable) {
                    sessionReplayLogger.errorLazy(BitmapBase64ErrorMessage)
                    Diagnostics.trackError(e, SNAPSHOT_SOURCE)
                } finally {
                    // A PixelCopy bitmap stays with its capture, which is cached and drawn again.
                    if (bitmap !== capture.bitmap) BitmapPool.instance.release(bitmap)
                }
            }
        }
        node.children?.forEach { renderImages(it) }
    }

    /** The document: html with a head holding the image CSS and a body holding the screen. */
    private fun fullSnapshotData(rendered: ViewNode, images: List<ImageContent>): Map<String, Any> {
        val head = element("head", HEAD_ID, mapOf(), listOf(styleElement(STYLE_ID, STYLE_TEXT_ID, images)))
        val body = element("body", BODY_ID, mapOf("style" to "margin:0;position:relative;"), listOf(rendered))
        val html = element("html", HTML_ID, mapOf(), listOf(head, body))
        val document = mapOf("type" to NodeType.DOCUMENT.value, "id" to ViewNode.defaultId(), "childNodes" to listOf(html))
        return mapOf("node" to document, "initialOffset" to mapOf("top" to 0, "left" to 0))
    }

    /** An rrweb mutation from the previous tree to this one, or null when nothing changed. */
    private fun mutationData(previousRoot: LayoutNode, root: LayoutNode, images: ArrayList<ImageContent>): Map<String, Any>? {
        val (added, removed, updated) = TreeDiff.diff(listOf(previousRoot), listOf(root))
        // A removed subtree goes as its top node alone.
        val removedIds: Set<Int?> = removed.map { it.nodeId }.toSet()
        val removes = removed.filter { !removedIds.contains(it.parentId) }
            .map { mapOf("parentId" to it.parentId, "id" to it.nodeId) }
        // Added nodes go one by one, each without its children, as rrweb's replayer builds them.
        val adds = added.map {
            mapOf(
                "parentId" to it.parentId,
                "nextId" to it.nextId,
                "node" to ViewNode(it.tagName, it.nodeId, NodeRenderer.computeNodeAttributes(it, images), emptyList()),
            )
        }.toMutableList()
        val attributes = updated.map { (old, new) ->
            val oldAttributes = NodeRenderer.computeNodeAttributes(old, ArrayList())
            val newAttributes = NodeRenderer.computeNodeAttributes(new, images)
            // Old keys go in as null first, and new values overwrite them. Old {a, b} and new {b,
            // c} give {a: null, b: new, c: new}, so a dropped attribute is removed.
            mapOf("id" to new.nodeId, "attributes" to oldAttributes.keys.associateWith { null } + newAttributes)
        }
        // Checked before the style is added, so new images alone never make a mutation.
        if (adds.isEmpty() && removes.isEmpty() && attributes.isEmpty()) return null
        // New images' CSS goes in a fresh style element appended to head, with fresh ids for the
        // element and its text.
        if (images.isNotEmpty()) {
            val styleId = IdGenerator.nextId()
            adds += mapOf("parentId" to HEAD_ID, "nextId" to null, "node" to styleElement(styleId, IdGenerator.nextId(), images))
        }
        return mapOf(
            "source" to IncrementalSource.MUTATION.value,
            "texts" to emptyList<Any>(),
            "attributes" to attributes,
            "removes" to removes,
            "adds" to adds,
        )
    }

    private fun styleElement(id: Int, textId: Int, images: List<ImageContent>): Map<String, Any> {
        val css = images.joinToString("\n") { NodeRenderer.buildImageCss(it.image, it.id) }
        val text = mapOf("type" to NodeType.TEXT.value, "id" to textId, "textContent" to css, "isStyle" to true)
        return element("style", id, mapOf(), listOf(text))
    }

    private fun element(tagName: String, id: Int, attributes: Map<String, Any>, childNodes: List<Any>) = mapOf(
        "type" to NodeType.ELEMENT.value,
        "id" to id,
        "tagName" to tagName,
        "attributes" to attributes,
        "childNodes" to childNodes,
    )

    /** Per view class durations, logged while debug logging is on. */
    private fun profile(root: LayoutNode, elapsedMs: Long) {
        // Profiling counts start only once debug logging is on, so averages cover just those
        // snapshots.
        if (!sessionReplayLogger.isEnabled(Logger.LogMode.DEBUG)) return
        SnapshotProfiler.snapshotCount++
        SnapshotProfiler.totalDuration += elapsedMs
        SnapshotProfiler.register(root)
        SnapshotProfiler.statsByKey.values.sortedWith(ValueComparator()).forEach {
            sessionReplayLogger.debugLazy(SnapshotSummaryMessage(it, elapsedMs))
        }
        sessionReplayLogger.debugLazy(AverageDurationMessage)
    }

    private companion object {
        const val LIBRARY = "session-replay-android"
        const val FLUSH_PASS = "flush"
        const val SNAPSHOT_SOURCE = "snapshot"

        // Fixed ids of the document's own nodes; view ids start above them (IdGenerator).
        const val HTML_ID = 2
        const val HEAD_ID = 3
        const val STYLE_ID = 4
        const val STYLE_TEXT_ID = 5
        const val BODY_ID = 6
    }
}
