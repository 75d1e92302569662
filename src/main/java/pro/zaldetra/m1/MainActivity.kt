package pro.zaldetra.m1

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.ui.AppViewModel
import pro.zaldetra.m1.ui.theme.ZaldetraERPTheme

/**
 * Both the launch intent and later re-delivered intents go through handleIntent once, so deep links
 * and the URL extra work either way.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity (rotation, config change) keeps the intent it was started with; it
        // was handled then, so a one-time callback code is not exchanged twice.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            ZaldetraERPTheme {
                OnCreateContent(this@MainActivity)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one rather than the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val targetUrl = intent.getStringExtra(EXTRA_TARGET_URL)
        // The extra is followed only when isAppUrl accepts it, so an extra naming some other host
        // is ignored.
        if (!targetUrl.isNullOrBlank() && isAppUrl(targetUrl)) {
            viewModel.navigateToUrl(targetUrl)
        }
        // Route OAuth callback deep links
        val data = intent.data
        if (data != null && data.scheme == "com.example.erp" && data.host == "oauth") {
            val code         = data.getQueryParameter("code")
            val request      = data.getQueryParameter("request")
            val oauthError   = data.getQueryParameter("oauth_error")
            // Order matters: a code wins over request=sent, which wins over oauth_error. A
            // callback carrying none of them does nothing.
            when {
                !code.isNullOrBlank()   -> viewModel.exchangeOAuthCode(code)
                request == "sent"       -> viewModel.handleOAuthRequestSent()
                !oauthError.isNullOrBlank() -> viewModel.handleOAuthError(oauthError)
            }
        } else if (data != null && data.scheme == "https") {
            // Open https links of the app's own site inside the app
            val url = data.toString()
            if (isAppUrl(url)) {
                viewModel.navigateToUrl(url)
            }
        }
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        // A URL with no host passes only when it also has no scheme. For example, "/orders/5" is
        // accepted but "mailto:a@b" is not.
        val host = uri.host ?: return uri.scheme == null
        val appHost = Uri.parse(BrandConfig.current.website).host ?: return false
        // The leading dot blocks look-alike hosts. With appHost "verdant.example",
        // "shop.verdant.example" passes but "evilverdant.example" fails. Plain http is refused.
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host.equals(appHost, ignoreCase = true) || host.endsWith(".$appHost", ignoreCase = true))
    }

    companion object { const val EXTRA_TARGET_URL = "target_url" }
}
