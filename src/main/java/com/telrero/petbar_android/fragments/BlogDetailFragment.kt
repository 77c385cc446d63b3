/*
 * Shows one blog post's HTML in a WebView. newInstance stores the post as a Serializable argument
 * under "blogPost", and onAttach reads it back into blogPost. Because a fragment attaches before
 * it creates its view, getTitle and onCreateView can rely on that field. When the post has
 * content, onCreateView hands it to a ContentLoader, which styles it through HtmlStyler and loads
 * it into the WebView. The FragmentActions overrides report no layout id, no attribute ids, no
 * collapsing, no header and no button handling.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.BlogPost
import com.telrero.petbar_android.util.HtmlStyler

class BlogDetailFragment : Fragment(), FragmentActions {

    private var blogPost: BlogPost? = null

    companion object Factory {

        fun newInstance(blogPost: BlogPost): BlogDetailFragment =
            BlogDetailFragment().apply {
                arguments = with(Bundle()) {
                    putSerializable("blogPost", blogPost)
                    this
                }
            }
    }

    override fun getTitle(): String {
        return blogPost?.title?:""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // A missing key or a value that isn't a BlogPost leaves blogPost null, so the title is
            // empty and no content loads.
            blogPost = it.getSerializable("blogPost") as? BlogPost
        }
    }

    override fun getLayoutId(): Int = 0

    override fun getAttributeIds(): IntArray? = null

    override fun isCollapsible(): Boolean = false

    override fun isHeaderVisible(): Boolean = false

    override fun onButtonClick(buttonId: Int, button: View) {
        // This page doesn't host any buttons
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = with(inflater.inflate(R.layout.activity_blog_detail, container, false)) {
            this
        }
        blogPost?.content?.apply {
            content.findViewById<WebView>(R.id.blog_webview).run {
                // View.post defers the load to the UI thread, and queues it until the view is
                // attached.
                post(
                    ContentLoader(this@apply, this)
                )
            }
        }
        return content
    }

    /**
     * A `Runnable` to allow loading the content on a `WebView`.
     */
    private class ContentLoader(private val content: String, private val webView: WebView) : Runnable {
        override fun run() {
            val htmlToDisplay = HtmlStyler.styleHtml(content)
            // Embedded frames need JavaScript to play
            if(htmlToDisplay.contains("iframe")) {
                webView.settings.javaScriptEnabled = true
            }
            // Relative links in the styled HTML resolve against the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlToDisplay, "text/html", null, null)
        }
    }
}
