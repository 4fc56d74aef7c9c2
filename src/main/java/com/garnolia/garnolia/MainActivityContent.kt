/*
 * Shows a full-screen black Compose surface with a spinner until a URL is ready, then hosts a
 * WebView that loads it. Content keeps three remembered state holders: the WebView reference, a
 * loading flag and the URL. It passes the flag and the URL to loadFinalUrl once, on first
 * composition. The back handler reads the WebView reference, which the AndroidView factory and
 * update fill in. If loading ends with no URL, a restart message is shown instead.
 */
package com.garnolia.garnolia

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

class MainActivityContent(private val activity: MainActivity) {
    
    @Composable
    fun Content() {
        val webViewState = remember { mutableStateOf<WebView?>(null) }
        val isLoading = remember { mutableStateOf(true) }
        val finalUrl = remember { mutableStateOf<String?>(null) }

        // Back first walks the WebView history and finishes the activity only when no history is
        // left. While webViewState is still null, during the spinner or the message, the press is
        // consumed and nothing happens.
        BackHandler {
            webViewState.value?.let { webView ->
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    activity.finish()
                }
            }
        }
        
        // With the Unit key the effect starts once when Content enters composition and is not
        // restarted by recompositions.
        LaunchedEffect(Unit) {
            loadFinalUrl(activity, finalUrl, isLoading)
        }

        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .statusBarsPadding()
                .navigationBarsPadding(),
            color = Color.Black
        ) {
            // isLoading starts as true, so the spinner stays up until loadFinalUrl clears the
            // flag.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color.White
                    )
                }
            } else {
                // A null URL after loading has ended falls through to the run branch below.
                finalUrl.value?.let { url ->
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                webViewClient = ContentWebViewClient()
                                webChromeClient = WebChromeClient()
                                
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    javaScriptCanOpenWindowsAutomatically = true
                                    setSupportMultipleWindows(true)
                                    useWideViewPort = true
                                    layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                                    // File access is off but content access is on. The
                                    // mixed-content setting stops an HTTPS page from loading HTTP
                                    // subresources.
                                    allowFileAccess = false
                                    allowContentAccess = true
                                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                }
                                
                                // CookieManager is a process-wide singleton, while third-party
                                // cookie acceptance is set for each WebView, which is why
                                // this@apply is passed.
                                CookieManager.getInstance().run {
                                    setAcceptCookie(true)
                                    setAcceptThirdPartyCookies(this@apply, true)
                                }
                                
                                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                
                                setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
                                
                                loadUrl(url)
                                // Storing the view here lets BackHandler reach it right after
                                // creation; update writes it again on each recomposition.
                                webViewState.value = this
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { webView ->
                            webViewState.value = webView
                        }
                    )
                } ?: run {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Restart the application",
                            color = Color.White
                        )
                    }
                }
            }
        }
    }
}
