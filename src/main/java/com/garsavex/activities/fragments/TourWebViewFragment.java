/*
 * Shows a web page with a full-screen loading overlay and a quarter-size padding on all four
 * sides. In onActivityCreated, which runs after the base onCreateView has created mWebView, it
 * swaps the base client for an OfflineWebViewClient subclass. Each callback calls super first, so
 * the base link handling and padding injection still run.
 */
package com.garsavex.activities.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.R;

/**
 * Web view for tour pages, showing a loading overlay while a page loads.
 */
public class TourWebViewFragment extends WebViewFragment
{
	private View mLoadingOverlay;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mLoadingOverlay = findViewById(R.id.LoadingOverlay_FullScreen);

		mWebView.setWebViewClient(new OfflineWebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// The overlay goes up each time the WebView reports that a page has started
				// loading.
				mLoadingOverlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// Hiding on finish and on error keeps the overlay from covering the page once
				// loading ends, whether or not it succeeded.
				mLoadingOverlay.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				mLoadingOverlay.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected float getPaddingTop()
	{
		// These nonzero values make the base onPageFinished inject a CSS padding on the page body,
		// using them as px.
		return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
	}

	@Override
	protected float getPaddingBottom()
	{
		return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
	}

	@Override
	protected float getPaddingLeft()
	{
		return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
	}

	@Override
	protected float getPaddingRight()
	{
		return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.tour_webview_layout;
	}
}
