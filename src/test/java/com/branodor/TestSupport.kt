package com.branodor

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.branodor.ui.theme.RadioService
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the main looper in small steps of virtual time until the condition holds. */
fun waitUntil(what: String, steps: Int = 1500, condition: () -> Boolean) {
    repeat(steps) {
        if (condition()) return
        idle(1)
    }
    // The condition is checked once more after the last step. The default of 1500 steps is 15 s of
    // virtual time.
    if (!condition()) fail("timed out waiting for $what")
}

/** Steps of 10 ms of virtual time on the main looper, each leaving sleepMillis of real time to the other threads. */
fun idle(steps: Int = 50, sleepMillis: Long = 2) = repeat(steps) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    // Virtual time does not advance the network and player threads, so each step also leaves them
    // real time.
    Thread.sleep(sleepMillis)
}

/** The merged semantics nodes of the activity's Compose content. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun Activity.nodes(): List<SemanticsNode> {
    fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Robolectric draws nothing, and Compose lays out lazy lists when it draws: lay out first.
    val root = find(window.decorView)!!.apply { measureAndLayoutForTest() }.semanticsOwner.rootSemanticsNode
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    return all(root)
}

fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text that the screen shows, in order. */
fun Activity.screenText(): String = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }.joinToString("\n")

/**
 * The last match in tree order wins when several nodes show the same text.
 */
fun Activity.node(text: String): SemanticsNode =
    nodes().lastOrNull { node -> node.texts().any { it == text } } ?: error("no node \"$text\" in:\n${screenText()}")

fun SemanticsNode.click() {
    // Fails when the node has no click action; idle then lets the click recompose.
    config[SemanticsActions.OnClick].action!!()
    idle(5)
}

fun Activity.click(text: String) = node(text).click()

fun Activity.type(label: String, value: String) {
    node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle(5)
}

/** The local certificate (stubs/cert) as a server's TLS context. */
fun localTls(): SSLContext {
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream("stubs/tls/local.p12").use { keyStore.load(it, "changeit".toCharArray()) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(keyStore, "changeit".toCharArray())
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
}

/** The server's side of IRC over WebSocket, played over TLS by MockWebServer. */
class FakeIrcServer : WebSocketListener() {
    val server = MockWebServer()
    val received = CopyOnWriteArrayList<String>()
    val connections = CopyOnWriteArrayList<WebSocket>()
    private val closed = CountDownLatch(1)
    private var seen = 0

    init {
        server.useHttps(localTls().socketFactory, false)
        server.enqueue(MockResponse().withWebSocketUpgrade(this))
        server.start()
    }

    val port get() = server.port

    override fun onOpen(webSocket: WebSocket, response: Response) { connections += webSocket }
    /**
     * IRC lines end in CRLF; trimming lets expect match on prefixes and tests compare whole lines.
     */
    override fun onMessage(webSocket: WebSocket, text: String) { received += text.trimEnd() }
    /**
     * Answers the client's close with the normal code 1000 so the closing handshake completes.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    /**
     * Counts down on a clean close or on a failure, so shutdown never waits out the timeout for
     * either.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed.countDown()

    fun send(vararg lines: String) {
        // Sends on the latest connection; with none opened yet, last throws.
        lines.forEach { connections.last().send(it) }
        idle(5)
    }

    /** The next received line, after those already taken, that starts with prefix. */
    fun expect(prefix: String): String {
        waitUntil("a line \"$prefix…\" in $received") { received.drop(seen).any { it.startsWith(prefix) } }
        // Lines between those already taken and the match are skipped for good, so a later expect
        // never sees them; seen moves past the returned line so each line is taken once.
        val index = (seen until received.size).first { received[it].startsWith(prefix) }
        seen = index + 1
        return received[index]
    }

    fun isClosed() = closed.count == 0L

    fun shutdown() {
        // The client is shut down first so the socket closes from its side; the wait ends after 5
        // s even if no close was seen.
        OkHttpIRCClient.instance.shutdown()
        closed.await(5, TimeUnit.SECONDS)
        server.shutdown()
    }
}

/**
 * An ICY MP3 stream: silent frames, with a metadata block every metaInt bytes: the n-th gives
 * StreamTitle titles[n], then the last; none has a title when titles is empty.
 */
fun icyStream(titles: List<String>, frames: Int, metaInt: Int = 16000): MockResponse {
    val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
    val audio = ByteArray(frames * frame.size).also { a -> repeat(frames) { frame.copyInto(a, it * frame.size) } }
    val body = Buffer()
    // Chunks start at 0, metaInt, 2·metaInt…; each full chunk is followed by a metadata block, a
    // final shorter chunk by none. With 4000 frames of 417 bytes (1,668,000 bytes), there are 104
    // blocks and a last chunk of 4000 bytes.
    for ((n, start) in (audio.indices step metaInt).withIndex()) {
        val end = minOf(start + metaInt, audio.size)
        body.write(audio, start, end - start)
        if (end - start < metaInt) break
        val meta = (titles.getOrNull(n) ?: titles.lastOrNull())?.let { "StreamTitle='$it';".toByteArray() } ?: ByteArray(0)
        // The length byte counts 16-byte units and the text is padded with zeros to fill them:
        // "StreamTitle='Jingle';" is 21 bytes, so the byte is 2 and 11 zeros follow. With no title
        // the byte is 0 and nothing follows.
        body.writeByte((meta.size + 15) / 16).write(meta).write(ByteArray((meta.size + 15) / 16 * 16 - meta.size))
    }
    return MockResponse().setHeader("Content-Type", "audio/mpeg").setHeader("icy-metaint", metaInt).setBody(body)
}

/** The system's part: RadioService created and started, and its binder handed to bindService. */
fun startService(): ServiceController<RadioService> {
    val app = RuntimeEnvironment.getApplication()
    // Start id 1; ids 2 and up are left for the tests' own startCommand calls.
    return Robolectric.buildService(RadioService::class.java).create().startCommand(0, 1).also {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), it.get().onBind(Intent(app, RadioService::class.java))
        )
    }
}

/**
 * MainActivity with the real RadioService started and bound (the system's part, through the
 * shadows), its stream served at the app's own address, 127.0.0.1:8443.
 */
class RunningApp(vararg titles: String = arrayOf("Artist - Title"), frames: Int = 4000, failFirst: Boolean = false) {
    /**
     * The address and port are fixed, so only one RunningApp can serve at a time; close shuts the
     * server down for the next one.
     */
    val stream = MockWebServer().apply {
        useHttps(localTls().socketFactory, false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (failFirst && requestCount == 1) MockResponse().setResponseCode(503) else icyStream(titles.toList(), frames)
        }
        start(InetAddress.getByName("127.0.0.1"), 8443)
    }
    val app = RuntimeEnvironment.getApplication()
    val serviceController = startService()
    val service: RadioService get() = serviceController.get()
    val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = activityController.get()

    init {
        waitUntil("the service bound") { activity.serviceBound }
    }

    fun close() {
        // Skipped when a test already destroyed the activity.
        if (!activity.isDestroyed) activityController.pause().stop().destroy()
        serviceController.destroy()
        stream.shutdown()
        idle() // leaves no dispatch of Compose's queued, as Robolectric drops the looper's queue
    }
}
