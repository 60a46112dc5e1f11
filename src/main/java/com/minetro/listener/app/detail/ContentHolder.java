/*
 * Groups the header, title and content text views with a web view and a scroller as
 * package-visible fields, with no behaviour of its own.
 */
package com.minetro.listener.app.detail;

import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

public class ContentHolder {
	TextView header;
	TextView content;
	TextView title;
	WebView contentWeb;
	ScrollView scroller;
}
