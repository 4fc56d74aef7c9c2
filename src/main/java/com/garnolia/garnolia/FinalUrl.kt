package com.garnolia.garnolia

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves start_url through its HTTP redirects off the main thread; null if it can't be reached. */
suspend fun loadFinalUrl(activity: MainActivity, finalUrl: MutableState<String?>, isLoading: MutableState<Boolean>) {
    finalUrl.value = withContext(Dispatchers.IO) {
        try {
            val connection = URL(activity.getString(R.string.start_url)).openConnection() as HttpURLConnection
            connection.responseCode
            connection.disconnect()
            connection.url.toString()
        } catch (e: IOException) {
            null
        }
    }
    isLoading.value = false
}
