package com.amplitude.android.sessionreplay.config

import app.BackgroundRunner
import app.SafeLogger
import com.amplitude.android.sessionreplay.LogCollector
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import storage.ReplayStorage

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val server = StandInServer()
    private val collector = LogCollector()
    private val logs = collector.logs
    private val logger = SafeLogger(collector)
    private val stored = ConcurrentHashMap<String, String>()
    /**
     * Map-backed ReplayStorage: getString returns the given default when the key has never been
     * put.
     */
    private val storage = object : ReplayStorage {
        override fun getString(key: String, default: String) = stored[key] ?: default
        override fun putString(key: String, value: String) { stored[key] = value }
    }
    private val runner = BackgroundRunner()
    /**
     * Medium masking, capture enabled, sample rate 0.5; tests compare results to this to show
     * which local values were kept.
     */
    private val local = SessionReplayConfig(PrivacyConfig(MaskLevel.MEDIUM), SamplingConfig(true, 0.5))
    /**
     * One (old, new) pair per handler call; a thread-safe list because the handler can run on the
     * runner's thread while the test reads it.
     */
    private val changes = CopyOnWriteArrayList<Pair<SessionReplayConfig, SessionReplayConfig>>()

    @After
    fun close() = server.close()

    /**
     * Key "k" is the one serve sets configs for, so other keys are refused with 401; url lets a
     * test point the manager at a different server.
     */
    private fun start(key: String = "k", remote: Boolean = true, url: String = server.configUrl) =
        ConfigManager(key, false, remote, local, RemoteConfigServer(url, logger), storage, runner, logger).apply {
            fetchRemoteConfig(RuntimeEnvironment.getApplication(), "lib") { old, new -> changes += old to new }
        }

    // The runner's tasks run in order on one thread, so this returns once the fetch is done.
    private fun awaitFetch() {
        val done = CountDownLatch(1)
        runner.launch { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /**
     * Puts the sections under the sessionReplay namespace for key "k"; the server answers only the
     * namespace.key entries the request asks for.
     */
    private fun serve(sections: String) = server.setConfig("k", """{"sessionReplay":{$sections}}""")

    @Test
    fun fetchedConfigIsAppliedAndHandlerGetsOldAndNew() {
        serve(""""sr_android_privacy_config":{"defaultMaskLevel":"light"},"sr_android_sampling_config":{"sample_rate":0.25}""")
        val manager = start()
        awaitFetch()
        // single() also asserts that the handler ran exactly once.
        val (old, new) = changes.single()
        assertEquals(local, old)
        assertEquals(MaskLevel.LIGHT, new.privacyConfig?.maskLevel)
        assertEquals(0.25, new.samplingConfig?.sampleRate)
        assertEquals(new, manager.sessionReplayConfig)
        assertEquals("remote", manager.configSource)
    }

    @Test
    fun storedCopyAppliesAtNextStartAndNon200KeepsConfigAndStorage() {
        serve(""""sr_android_privacy_config":{"defaultMaskLevel":"conservative"}""")
        start()
        awaitFetch()
        // The fetched body saved under storageKey, compared later to show that a failed fetch
        // leaves it as it was.
        val body = stored.getValue(RemoteConfigServer.storageKey)
        changes.clear()
        // An api key the server refuses: only the stored copy can apply, before the fetch.
        val manager = start(key = "unknown")
        // Checked before awaitFetch: the stored copy is applied and the handler called while start
        // runs, ahead of the fetch.
        assertEquals(MaskLevel.CONSERVATIVE, changes.single().second.privacyConfig?.maskLevel)
        assertEquals("storage", manager.configSource)
        awaitFetch()
        // Still one change, so the refused fetch added none.
        assertEquals(1, changes.size)
        assertEquals(changes.single().second, manager.sessionReplayConfig)
        assertEquals(body, stored[RemoteConfigServer.storageKey])
        assertTrue(logs.any { it.startsWith("Error fetching remote config: 401") })
    }

    @Test
    fun unparseableBodiesKeepLocalConfig() {
        // Second server on a free loopback port that answers every path with 200 and the body
        // "oops", which is not JSON.
        val junk = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        junk.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("oops".toByteArray()) } }
        junk.start()
        // The stored copy is unparseable as well, so both the storage path and the fetch path
        // fail.
        stored[RemoteConfigServer.storageKey] = "oops"
        try {
            val manager = start(url = "http://127.0.0.1:${junk.address.port}/config")
            awaitFetch()
            assertEquals(local, manager.sessionReplayConfig)
        } finally {
            junk.stop(0)
        }
        assertTrue(changes.isEmpty())
        assertTrue(logs.any { it.startsWith("Error parsing remote config from storage") })
        assertTrue(logs.any { it.startsWith("Error parsing remote config:") })
    }

    @Test
    fun missingSectionsAndNullValuesKeepLocalOnes() {
        // Privacy is missing and sample_rate is null, so both keep their local values (0.5); only
        // capture_enabled=false replaces the local value.
        serve(""""sr_android_sampling_config":{"sample_rate":null,"capture_enabled":false}""")
        val manager = start()
        awaitFetch()
        assertEquals(SessionReplayConfig(local.privacyConfig, SamplingConfig(false, 0.5)), manager.sessionReplayConfig)
        // No sessionReplay section at all: nothing changes and the handler isn't called.
        server.setConfig("k", "{}")
        // Cleared so the copy stored by the first fetch can't apply at the next start.
        stored.clear()
        changes.clear()
        assertEquals(local, start().also { awaitFetch() }.sessionReplayConfig)
        assertTrue(changes.isEmpty())
    }

    @Test
    fun disabledRemoteConfigNeverCallsServer() {
        serve(""""sr_android_privacy_config":{"defaultMaskLevel":"light"}""")
        // A stored copy in the {"configs":{...}} shape the server replies with, which would apply
        // if remote config were on.
        stored[RemoteConfigServer.storageKey] = """{"configs":{"sessionReplay":{"sr_android_privacy_config":{"defaultMaskLevel":"light"}}}}"""
        val manager = start(remote = false)
        awaitFetch()
        assertEquals(local, manager.sessionReplayConfig)
        // Zero config requests reached the server.
        assertEquals(0, server.configRequests.get())
        assertTrue(changes.isEmpty())
    }
}
