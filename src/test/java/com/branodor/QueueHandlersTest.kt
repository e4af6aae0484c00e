/*
 * Feeds real OkHttp responses from MockWebServer to the queue and playlist result handlers. It
 * checks the toast each handler shows and the success flag or track list each one passes to its
 * callback.
 */
package com.branodor

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QueueHandlersTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A real response from a local server, with its body read as the callers read it. */
    private fun respond(code: Int, body: String, handle: (Response, String) -> Unit) = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // The body is read once, before the handler runs, because an OkHttp body can be read only
        // once; use closes the response afterwards.
        OkHttpClient().newCall(Request.Builder().url(server.url("/")).build()).execute().use { handle(it, it.body!!.string()) }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun queueAndPlaylistResultsGiveTheirToastsAndCallbacks() {
        val results = mutableListOf<Boolean>()
        // Each call adds the callback's flag to results and returns the latest toast's text.
        val remove = { code: Int, body: String -> respond(code, body) { r, d -> removeFromQueueResult(r, d, context, { results += it }) }; toast() }
        // A 200 with success true and a 200 with a non-JSON body both count as success; success
        // false and a 500 count as failure.
        assertEquals("Titre retiré", remove(200, """{"success":true}"""))
        assertEquals("Erreur: x", remove(200, """{"success":false,"reason":"x"}"""))
        assertEquals("Retiré", remove(200, "pas du json"))
        assertEquals("Erreur serveur: 500", remove(500, ""))
        assertEquals(listOf(true, false, true, false), results)

        results.clear()
        // reorderQueueResult takes the callback before the context, the reverse of
        // removeFromQueueResult.
        val reorder = { code: Int, body: String -> respond(code, body) { r, d -> reorderQueueResult(r, d, { results += it }, context) }; toast() }
        // Only the flag is checked for success. A success false body shows "Erreur serveur"
        // without its reason.
        reorder(200, """{"success":true}""")
        assertEquals("Erreur serveur", reorder(200, """{"success":false,"reason":"x"}"""))
        reorder(200, "pas du json")
        assertEquals("Erreur: 500", reorder(500, ""))
        assertEquals(listOf(true, false, true, false), results)

        // The success toast names the track that was passed in.
        respond(200, "") { r, _ -> playTrackResult(r, context, "chanson.mp3") }
        assertEquals("Ajouté: chanson.mp3", toast())
        respond(500, "") { r, _ -> playTrackResult(r, context, "chanson.mp3") }
        assertEquals("Erreur serveur: 500", toast())
        respond(200, "") { r, _ -> skipTrackResult(r, context) }
        assertEquals("skipped", toast())
        respond(503, "") { r, _ -> skipTrackResult(r, context) }
        assertEquals("Erreur serveur: 503", toast())

        // Each load records the list's size and the error text. Success passes an empty error, and
        // an exception with no message gives "Erreur inconnue".
        val loads = mutableListOf<Pair<Int, String>>()
        val onLoad = { tracks: List<Track>, error: String -> loads += tracks.size to error }
        respond(500, "") { r, _ -> loadQueueServerError(onLoad, r) }
        loadQueueSuccess(onLoad, listOf(Track(), Track()))
        loadQueueFailure(onLoad, java.io.IOException("hors ligne"))
        loadPlaylistFailure(onLoad, RuntimeException())
        assertEquals(listOf(0 to "Erreur serveur: 500", 2 to "", 0 to "hors ligne", 0 to "Erreur inconnue"), loads)

        // Both connection-error handlers report failure to their callbacks.
        results.clear()
        removeFromQueueConnectionError(context) { results += it }
        reorderQueueConnectionError(context) { results += it }
        assertEquals(listOf(false, false), results)
        listOf(::playTrackConnectionError, ::showConnectionError).forEach {
            // The reset makes sure the toast read next is the one this call showed.
            ShadowToast.reset()
            it(context)
            assertEquals("Erreur de connexion", toast())
        }
    }
}
