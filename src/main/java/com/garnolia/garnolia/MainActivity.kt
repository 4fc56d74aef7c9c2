/*
 * Builds the screen by giving this activity to MainActivityContent and setting that object's
 * Content as the Compose view.
 */
package com.garnolia.garnolia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The launcher activity. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityContent(this).Content() }
    }
}
