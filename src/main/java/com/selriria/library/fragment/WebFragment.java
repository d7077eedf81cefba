package com.selriria.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selriria.AppOrder.R;

/**
 * A tab showing one web page; subclasses set url in their constructor.
 */
public class WebFragment extends Fragment {
	private static final String TAG = WebFragment.class.toString();

	/** Page shown, e.g. file:///android_asset/about.htm */
	protected String url;

	public WebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_fragment, container, false);
		WebView webView = (WebView) view.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(false);
		// No WebViewClient: a link (the contacts page's tel: numbers) goes to the app that handles it.
		Log.d(TAG, "loading " + url);
		webView.loadUrl(url);
		return view;
	}
}
