/*
 * Runs an OAuth authorization-code login with PKCE inside a WebView. onCreateView inflates the
 * layout, and setupLoginWebView loads the URL from getLoginUrl, which carries the redirect domain,
 * the client id and a SHA-256 challenge of the lazily created verifier. When the WebView is about
 * to navigate to a URL containing the redirect domain, the client intercepts it, and performLogin
 * reads the query for a code or an error. A code is exchanged by an ExternalAboTask built with the
 * same verifier, and externalAboTaskListener turns the resulting status into a popup, a tracking
 * call and, on success, onLoggedIn.
 */
package com.obnomex.epaper.menu

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obnomex.epaper.BaseApp
import com.obnomex.epaper.Consts
import com.obnomex.epaper.R
import com.obnomex.epaper.base.BaseFragment
import com.obnomex.epaper.model.ErasmoV4ExternalAbo
import com.obnomex.p4p.App
import com.obnomex.p4p.ExternalAboTask
import com.obnomex.p4p.model.ExternalAbo

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

open class WebLoginFragment : BaseFragment() {
    /**
     * The setter is private and this class never assigns it, so every debug log below stays off.
     */
    protected var dbg: Boolean = false
        private set
    private val dbgTag = WebLoginFragment::class.simpleName
    /**
     * Created once per fragment instance on first use, so the challenge sent by getLoginUrl and
     * the verifier later passed to createExternalAbo always match; the server compares the two
     * during the code exchange.
     */
    private val codeVerifier: String by lazy {
        val ret = getOAuthCodeVerifier()
        ret
    }

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginWebView: WebView

    companion object {
        @JvmStatic
        fun newInstance(): WebLoginFragment = WebLoginFragment()
    }

    private val loginWebViewClient: WebViewClient = object : WebViewClient() {

        private fun performLogin(loginUri: Uri) {

            var oAuthCode: String = ""
            var isLoggedIn = false
            var sErrorDesc: String = ""
            var sErrorMsg: String = ""

            // The last "code" or "error" parameter decides whether the login succeeded
            val params = loginUri.query?.split("&") ?: emptyList()
            for (param in params) {
                // Skips fragments shorter than two characters, such as the empty piece left by a
                // trailing "&".
                if (param.length < 2) {
                    continue
                }
                // Only the second piece is kept, so "code=ab=c" gives the value "ab". A parameter
                // without "=" gets an empty value through getOrElse.
                val keyValue = param.split("=")
                val key = keyValue[0]
                val value = keyValue.getOrElse(1) { "" }

                if (dbg) Log.d(dbgTag, "param $key = $value")

                // Parameters are handled in order: "error=x&code=y" ends with isLoggedIn true,
                // while "code=y&error=x" ends false even though oAuthCode is set.
                when (key) {
                    LOGIN_RESPONSE_ERROR_CODE -> isLoggedIn = false
                    LOGIN_RESPONSE_ERROR_DESC -> sErrorDesc = Uri.decode(value)
                    LOGIN_RESPONSE_ERROR_MSG -> if (value.isNotEmpty()) {
                        // Uri.decode resolves percent escapes but leaves plus signs, so they
                        // become spaces afterward; "Bad+password%21" turns into "Bad password!".
                        sErrorMsg = Uri.decode(value).replace("+", " ")
                    }
                    LOGIN_RESPONSE_CODE -> {
                        // The code is stored exactly as received, without decoding.
                        oAuthCode = value
                        isLoggedIn = true
                    }
                }
            }

            if (dbg) Log.d(dbgTag, "Is login success ? $isLoggedIn")
            // A code starts the exchange; otherwise a server-supplied message is shown if one
            // arrived, else the generic invalid-login text.
            if (isLoggedIn) {
                ExternalAboTask(BaseApp.get().createExternalAbo(oAuthCode, codeVerifier), externalAboTaskListener).execute()
            } else if (sErrorMsg.isNotEmpty()) {
                BaseApp.get().popups().newMsg(sErrorMsg)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            } else {
                BaseApp.get().popups().newMsg(R.string.login_invalid)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() " + request?.url?.toString())
            // URLs without the redirect domain load normally; a match returns true, so the WebView
            // never loads the redirect target itself.
            if (!request?.url.toString().contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                return super.shouldOverrideUrlLoading(view, request)
            }
            request?.url?.let { performLogin(it) }
            return true
        }

        // Deprecated String-based variant of the method above
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() " + url)
            // Detect oAuth server redirected page
            url?.let {
                // Same handling as the request-based overload, for WebView versions that call only
                // this String form.
                if (it.contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                    val uri = Uri.parse(url)
                    performLogin(uri)
                    return true
                }
            }

            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private val externalAboTaskListener = object : ExternalAboTask.ExternalAboTaskListener {
        override fun externalAboTaskStarts(ea: ExternalAbo?) {
            // The UI stays blocked until externalAboTaskDone hides it again.
            mainActivity.showBlockingView()
        }

        override fun externalAboTaskDone(checkResult: ExternalAbo.EXT_ABO_STATUS?, ea: ExternalAbo?) {
            if (dbg) Log.d(dbgTag, "externalAboTaskDone() with result $checkResult")
            // The task can finish after the fragment is detached; without this check, getString
            // and the popups would run without an activity.
            if (activity != null && isAdded) {
                mainActivity.hideBlockingView()
                checkResult?.let { ret ->
                    if (ea !is ErasmoV4ExternalAbo) {
                        return
                    }
                    when(ret) {
                        ExternalAbo.EXT_ABO_STATUS.VALID -> {
                            BaseApp.get().popups().newMsg(R.string.login_success).setModal(true)
                                .setNeutralBtn(getString(R.string.ok)) { onLoggedIn() }
                                .show(activity)
                            BaseApp.get().ivw.trackLogin(true)
                        }

                        ExternalAbo.EXT_ABO_STATUS.INVALID -> {
                            // With valid credentials, INVALID means the session limit was reached,
                            // and the modal's OK logs that abo out; otherwise the credentials are
                            // reported as invalid and no login is tracked.
                            if (ea.areCredentialsValid()) {
                                BaseApp.get().popups().newMsg(R.string.login_session_limit_reached)
                                    .setModal(true)
                                    .setNeutralBtn(App.get().getString(R.string.ok)) { ea.logout() }
                                    .show(activity)
                                BaseApp.get().ivw.trackLogin(false)

                            } else {
                                BaseApp.get().popups().newMsg(R.string.login_invalid)
                                    .setNeutralBtn(getString(R.string.ok), null)
                                    .show(activity)
                            }
                        }

                        ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK -> {
                            BaseApp.get().popups().newMsg(R.string.login_failed)
                                .setNeutralBtn(getString(R.string.ok), null)
                                .show(activity)
                            BaseApp.get().ivw.trackLogin(false)
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * The path constant is a format string filled in this order: the URL-encoded redirect domain,
     * the client id and the code challenge. The result is appended to extAboBaseUrl with no
     * separator added.
     */
    private fun getLoginUrl(): String {
        val app = BaseApp.get()

        val baseUrl = app.extAboBaseUrl
        val pathWithFormat = Consts.get.ERASMO_WEB_VIEW_LOGIN_PATH
        val pathWithParams = String.format(pathWithFormat,
            URLEncoder.encode(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN, "utf-8"),
            app.extAboClientId,
            getOAuthCodeChallenge(codeVerifier))
        return baseUrl + pathWithParams
    }

    // PKCE challenge: URL-safe Base64 (no padding) of the SHA-256 of the verifier
    private fun getOAuthCodeChallenge(codeVerifier: String): String {
        // The verifier is URL-safe Base64, so it is plain ASCII and its bytes match its
        // characters.
        val encodedCodeVerifier = codeVerifier.toByteArray()
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        md.update(encodedCodeVerifier, 0, encodedCodeVerifier.size)
        val encodedBytes: ByteArray = md.digest()
        // A 32-byte digest gives 43 characters. NO_WRAP keeps the line terminator that Android's
        // Base64 would otherwise append out of the URL parameter.
        val challenge = Base64.encodeToString(encodedBytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

        if (dbg) Log.d(dbgTag, "Code challenge = $challenge")
        return challenge
    }

    private fun getOAuthCodeVerifier(): String {
        // 32 random bytes, URL-safe Base64 without padding (43 characters)
        val secureRandom = SecureRandom()
        var verifierBytes = ByteArray(32)
        secureRandom.nextBytes(verifierBytes)
        val verifier = Base64.encodeToString(verifierBytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

        if (dbg) Log.d(dbgTag, "Code verifier = $verifier")
        return verifier
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupLoginWebView(loginWebView: WebView) {
        loginWebView.settings.run {
            javaScriptEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
        }
        // The client is attached before loadUrl, so the first redirect of the login page is
        // already intercepted.
        loginWebView.webViewClient = loginWebViewClient
        loginWebView.webChromeClient = WebChromeClient()

        // Building the URL here is what first triggers the lazy codeVerifier.
        loginWebView.loadUrl(getLoginUrl())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.login_web_fragment, container, false)

        // The view can be recreated, which reloads the login page but reuses the same verifier,
        // because the verifier lives on the fragment.
        loginWebView = view.findViewById<WebView>(R.id.login_web_view)
        setupLoginWebView(loginWebView)

        return view
    }

    /**
     * Called from the success popup's OK button; subclasses can override it, and the default pops
     * this fragment and hides the menu.
     */
    open fun onLoggedIn() {
        navigationFragment.popFragment()
        mainActivity.hideMenu(true)
    }
}

/**
 * Compared exactly and case-sensitively with the raw parameter names in performLogin.
 */
private const val LOGIN_RESPONSE_CODE = "code"
private const val LOGIN_RESPONSE_STATE = "state"
private const val LOGIN_RESPONSE_ERROR_CODE = "error"
private const val LOGIN_RESPONSE_ERROR_DESC = "error_description"
private const val LOGIN_RESPONSE_ERROR_MSG= "message"
