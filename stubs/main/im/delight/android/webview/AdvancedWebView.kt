// Stands in for im.delight.android.webview.AdvancedWebView (not served): a WebView with loadHtml.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /** Shows the given html text as a page of the given mime type and encoding. */
    fun loadHtml(html: String, mimeType: String, encoding: String) {
        loadDataWithBaseURL(null, html, mimeType, encoding, null)
    }
}
