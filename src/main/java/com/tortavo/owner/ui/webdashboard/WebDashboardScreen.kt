/*
 * Shows a WebView on the configured web dashboard URL with a back button; both that button and
 * system back call onBack.
 */
package com.tortavo.owner.ui.webdashboard

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.tortavo.owner.R

/** The web dashboard at the `web_dashboard_url` setting. */
@Composable
fun WebDashboardScreen(onBack: () -> Unit) {
    val url = stringResource(R.string.web_dashboard_url)
    // Takes system back as well, so back leaves the screen instead of stepping through the page's
    // history.
    BackHandler(onBack = onBack)
    Column {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        // factory runs once per view, so the URL loads when the WebView is created and not on
        // recomposition.
        AndroidView(factory = { context ->
            WebView(context).apply {
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                webViewClient = WebViewClient()
                settings.javaScriptEnabled = true
                loadUrl(url)
            }
        })
    }
}
