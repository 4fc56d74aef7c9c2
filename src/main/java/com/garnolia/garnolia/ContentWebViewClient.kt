package com.garnolia.garnolia

import android.webkit.WebViewClient

/** Opens pages, and the links in them, in the app's WebView. */
class ContentWebViewClient : WebViewClient()
