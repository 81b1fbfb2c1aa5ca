/*
 * Shows the server's exam page in a WebView for the id number passed to newInstance, and reloads
 * it on request. The page is loaded afresh each time the view is created.
 */
package com.example.sj.aobo.beginnerappasversion.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import service.Api

/** The server's exam page for one learner's id number. */
class ExamFragment : Fragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also {
            // A plain WebViewClient keeps followed links inside this WebView instead of handing
            // them to a browser.
            it.webViewClient = WebViewClient()
            it.loadUrl(Api.baseUrl + "exam?sfzmhm=" + Uri.encode(requireArguments().getString(SFZMHM)))
            webView = it
        }

    override fun onDestroyView() {
        // Dropping the reference turns reload into a no-op until the next view exists, and lets
        // the old WebView go.
        webView = null
        super.onDestroyView()
    }

    fun reload() {
        webView?.reload()
    }

    companion object {
        private const val SFZMHM = "sfzmhm"

        fun newInstance(sfzmhm: String) = ExamFragment().apply { arguments = bundleOf(SFZMHM to sfzmhm) }
    }
}
