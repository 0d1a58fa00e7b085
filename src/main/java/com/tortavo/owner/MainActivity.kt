/*
 * Entry activity: it reads an optional order id from the launching intent and sets the Compose
 * content, under MaterialTheme, to the app root with that id.
 */
package com.tortavo.owner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.tortavo.owner.ui.TortavoApp

/** The start: shows the app, opening the order of the `extra_open_order_id` extra, if any. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, and takeIf keeps only positive ids, so a missing extra, 0 or
        // any negative value all pass null and no order is opened.
        val deepLinkOrderId = intent.getIntExtra("extra_open_order_id", -1).takeIf { it > 0 }
        setContent { MaterialTheme { TortavoApp(deepLinkOrderId) } }
    }
}
