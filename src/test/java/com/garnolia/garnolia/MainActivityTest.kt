package com.garnolia.garnolia

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** One test a job, through MainActivity, with the start address http://127.0.0.1:8000/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun spinnerShowsUntilTheStartAddressAnswers() {
        // Takes the connection, answering nothing until closed.
        val activity = ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1")).use {
            // The one-second limit stops the loop early while the socket holds the connection
            // unanswered.
            loaded(start(), 1_000).also {
                assertTrue(it.isSpinning())
                assertNull(it.webView())
            }
        }
        // Once use closes the socket, the pending request fails, so the same activity is stepped
        // again until the spinner goes.
        assertFalse(loaded(activity).isSpinning())
    }

    @Test
    fun showsTheFinalUrlInAWebView() = serving {
        val webView = loaded().webView()!!
        assertEquals("http://127.0.0.1:8000/final", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.webViewClient is ContentWebViewClient)
    }

    @Test
    fun asksForARestartWhenNothingAnswers() {
        val activity = loaded()
        // With nothing bound to port 8000 the request fails, and only this text is shown.
        assertEquals(listOf("Restart the application"), activity.texts())
        assertNull(activity.webView())
    }

    @Test
    fun backStepsBackInTheWebViewThenCloses() = serving {
        val activity = loaded()
        val webView = shadowOf(activity.webView())
        // Two history entries give the WebView a page to return to, so the first back press goes
        // back instead of finishing.
        webView.pushEntryToHistory("http://127.0.0.1:8000/")
        webView.pushEntryToHistory("http://127.0.0.1:8000/final")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Runs [test] while the start address redirects to /final, which answers. */
    private fun serving(test: () -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8000), 0)
        server.createContext("/") {
            if (it.requestURI.path == "/") it.responseHeaders.add("Location", "/final")
            // Length -1 sends no body; / answers 302 so the connection follows Location to /final,
            // which answers 200.
            it.sendResponseHeaders(if (it.requestURI.path == "/") 302 else 200, -1)
            it.close()
        }
        server.start()
        try {
            test()
        } finally {
            // Delay 0 releases port 8000 at once for the next test.
            server.stop(0)
        }
    }
}

/** The start (`mvn test -Dtest=Launch`): runs the app under Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = loaded()
        println(activity.webView()?.let { shadowOf(it).lastLoadedUrl } ?: activity.texts().joinToString("\n"))
    }
}

/** Starts MainActivity; its frames come only as the main looper's clock advances. */
fun start(): MainActivity {
    // With frames paused, Compose draws only when idleFor advances the looper clock.
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper, a frame a step, until the spinner is gone or [millis] have passed. */
fun loaded(activity: MainActivity = start(), millis: Long = 10_000): MainActivity {
    val end = System.currentTimeMillis() + millis
    do {
        // Each step advances the paused clock 100 ms so pending frames run, and the real sleep
        // gives the IO thread time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    } while (activity.isSpinning() && System.currentTimeMillis() < end)
    return activity
}

/**
 * Depth first, each view before its children.
 */
fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

fun MainActivity.webView() = window.decorView.all().filterIsInstance<WebView>().firstOrNull()

/**
 * Unmerged nodes are read so each text and progress node is seen separately.
 */
fun MainActivity.nodes() = window.decorView.all().filterIsInstance<ViewRootForTest>().first().semanticsOwner.getAllSemanticsNodes(false)

fun MainActivity.texts() = nodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { listOf() } }.map { it.text }

/**
 * Progress bar range info marks the loading indicator.
 */
fun MainActivity.isSpinning() = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }
