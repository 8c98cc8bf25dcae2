/*
 * Displays HTML in a WebView from one of three argument sources: inline text, a raw resource id,
 * or a URL. Inline text takes priority, then a nonzero resource id, and otherwise the URL. A URL
 * loads directly unless both a needle and a replacement are set. In that case LoadExternalUrlTask
 * fetches the page in the background, and its HTML is loaded with the needle replaced and the URL
 * as base. OfflineWebViewClient sends link clicks to an external viewer when allowed and injects
 * padding from the overridable getPadding methods after each page loads. A static flag set by
 * clearCache() makes the next created view clear the WebView cache.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The fragment which loads data into a {@link WebView}
 * <p/>
 * <p/>
 * The *Optional* parameters are specified here.
 * <ul>
 * <li><b>content</b> String- the content of webview, if not set then content from
 * url will be loaded</li>
 * <li><b>url</b> String- if content is null then the url which will be loaded</li>
 * <li>If external url is loaded then string replacement can be done. This is useful when mobile specific intra-guide
 * links should be replaced. #webview_replace_string_needle, #webview_replace_string_replacement and #webview_url.</li>
 * </ul>
 * </p>
 */
public class WebViewFragment extends AbstractFragment
{
	public static final String RESOURCE_HTML_KEY = "webview_resource_html";
	public static final String TITLE_KEY = "webview_title";
	public static final String URL_KEY = "webview_url";
	public static final String CONTENT_KEY = "webview_content";
	public static final String KEY_USE_EXTERNAL_BROWSER = "KEY_USE_EXTERNAL_BROWSER";
	public static final String REPLACE_STRING_NEEDLE = "webview_replace_string_needle";
	public static final String REPLACE_STRING_REPLACEMENT = "webview_replace_string_replacement";
	public static final String LINKIFY_ALL_SCRIPT_FILENAME = "linkify_all.html";

	/**
	 * Shared by all instances: the first view created after clearCache() consumes the flag and
	 * resets it.
	 */
	private static volatile boolean clearCache;

	protected WebView mWebView;
	private ViewGroup mFooterContainer;
	private String originalUrl;
	private boolean mUseExternalBrowser;
	/**
	 * Relative links in content loaded through loadWithContent resolve against this base. After an
	 * external fetch it becomes the fetched URL.
	 */
	private String mBaseUrl = "http://localhost/";

	/**
	 * Kept so onDestroyView can cancel a fetch still in progress.
	 */
	private LoadExternalUrlTask mLoadExternalUrlTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);

		mWebView = (WebView) findViewById(R.id.webview);

		// disable file URL access in the webview
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.setOnClickListener(this);
		mWebView.setWebViewClient(new OfflineWebViewClient());
		mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
		mWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.WebViewBackgroundColor));

		// The flag is reset before clearing, so only one view clears the cache per clearCache()
		// call.
		if (clearCache)
		{
			setClearCache(false);
			mWebView.clearCache(true);
		}

		mFooterContainer = (ViewGroup) findViewById(R.id.WebViewFragment_FooterContainer);

		// the page comes from the "url", "content" or "resource_html" argument
		originalUrl = fixUrl(getArguments().getString(URL_KEY, ""));
		String content = getArguments().getString(CONTENT_KEY);
		// An id of 0 means no raw resource was given.
		int resourceHtml = getArguments().getInt(RESOURCE_HTML_KEY, 0);
		// By default clicked links leave the app for an external viewer.
		mUseExternalBrowser = getArguments().getBoolean(KEY_USE_EXTERNAL_BROWSER, true);

		if (content != null)
		{
			// Inline text has each newline turned into a br tag and gets the linkify script put in
			// front of it.
			loadWithContent(stringToHtml(content), true);
		}
		else if (resourceHtml == 0)
		{
			loadExternalUrl(originalUrl);
		}
		else
		{
			InputStream is = getResources().openRawResource(resourceHtml);

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				StringBuilder builder = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null)
				{
					// readLine drops line terminators, so a newline is appended after each line.
					builder.append(line).append('\n');
				}

				reader.close();

				// Resource HTML is loaded as-is, without linkify.
				loadWithContent(builder.toString(), false);
			}
			catch (IOException e)
			{
				TwLog.e(getClass(), "error while reading a resource for webview", e);
			}
		}

		return mContentView;
	}

	@Override
	public void onDestroyView()
	{
		if (mLoadExternalUrlTask != null)
		{
			// cancel(true) may interrupt the background fetch, so onPostExecute does not run
			// against a destroyed view.
			mLoadExternalUrlTask.cancel(true);
			mLoadExternalUrlTask = null;
		}
		mWebView = null;
		mFooterContainer = null;
		super.onDestroyView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadWithContent(String content, boolean linkify)
	{
		CookieManager.getInstance().setAcceptCookie(true);
		// JavaScript is turned on here so the prepended linkify script can run.
		mWebView.getSettings().setJavaScriptEnabled(true);

		// The replacement runs before the script is added, so it only affects the page content.
		content = replaceHtmlString(content);
		if (linkify)
		{
			String linkifyScript = StorageHelper.readStringAsset(getResources().getAssets(), LINKIFY_ALL_SCRIPT_FILENAME);
			if (linkifyScript != null)
			{
				content = linkifyScript + content;
			}
			else
			{
				TwLog.e(getClass(),
				        "Linkify script is missing in assets, linkification will not work! Please, check if you have valid html script in assets with name: " + LINKIFY_ALL_SCRIPT_FILENAME);
			}
		}

		// The HTML is loaded as UTF-8 text/html with the current mBaseUrl, so relative links
		// resolve against that base.
		mWebView.loadDataWithBaseURL(mBaseUrl, content, "text/html", "utf-8", null);
	}

	protected String stringToHtml(String string)
	{
		// Only newline characters become br tags; carriage returns stay as they are.
		string = string.replace("\n", "<br>");
		return string;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadExternalUrl(String originalUrl)
	{
		// load the url directly if replacement is not set.
		if (!shouldReplaceString())
		{
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl(originalUrl);
		}
		else
		{
			// A direct loadUrl gives no chance to edit the HTML, so the page is fetched as text
			// first. THREAD_POOL_EXECUTOR runs it in parallel with other AsyncTasks instead of
			// queueing it on the serial default executor.
			mLoadExternalUrlTask = new LoadExternalUrlTask();
			mLoadExternalUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalUrl);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	/**
	 * @return true if replacement string is set.
	 */
	private boolean shouldReplaceString()
	{
		String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
		String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);
		// Replacement applies only when both the needle and the replacement are non-empty.
		return !(StringUtils.isEmptyString(needle) || StringUtils.isEmptyString(replacement));
	}

	private String replaceHtmlString(String html)
	{
		String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
		String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);

		if (StringUtils.isEmptyString(html) || StringUtils.isEmptyString(needle) || StringUtils.isEmptyString(replacement))
		{
			return html;
		}

		// String.replace replaces every literal occurrence; the needle is not a regex.
		html = html.replace(needle, replacement);

		return html;
	}

	private boolean openLink(Uri uri)
	{
		if (!mUseExternalBrowser)
		{
			// Returning false lets the WebView load the link itself.
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
		return true;
	}

	private String fixUrl(String originalUrl)
	{
		String result = originalUrl.trim().replace("\r", "").replace("\n", "");
		if (!result.startsWith("http"))
		{
			result = "http://" + result;
		}
		return result;
	}

	protected ViewGroup getFooterContainer()
	{
		return mFooterContainer;
	}

	public static void clearCache()
	{
		setClearCache(true);
	}

	/**
	 * Synchronized so the clearCache() setter and the reset in onCreateView do not interleave.
	 */
	private static synchronized void setClearCache(boolean value)
	{
		clearCache = value;
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.webview_layout;
	}

	/**
	 * Zero on every side means onPageFinished injects no padding script.
	 */
	protected float getPaddingBottom()
	{
		return 0;
	}

	protected float getPaddingLeft()
	{
		return 0;
	}

	protected float getPaddingRight()
	{
		return 0;
	}

	protected float getPaddingTop()
	{
		return 0;
	}

	private class LoadExternalUrlTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Written on the background thread and read in onPostExecute on the main thread; AsyncTask
		 * makes the write visible there. It stays null if the fetch fails.
		 */
		private String mExternalContent = null;

		@Override
		protected void onPreExecute()
		{
			showWaitingDialog();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			if (params == null || params.length == 0)
			{
				return null;
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet getMethod = new HttpGet(params[0]);
			try
			{
				HttpResponse httpResponse = httpclient.execute(getMethod);
				InputStream inputStream = httpResponse.getEntity().getContent();
				Scanner scanner = new Scanner(inputStream, "UTF-8");
				try
				{
					// The \A delimiter makes the Scanner return the whole stream as one token. On
					// an empty body next() throws, the catch below handles it, and the content
					// stays null.
					mExternalContent = scanner.useDelimiter("\\A").next();
				}
				finally
				{
					scanner.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs on success and on failure, so connections are always released.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			dismissWaitingDialog();
			// Using the fetched URL as base lets relative links in the fetched HTML resolve
			// against its source site.
			mBaseUrl = originalUrl;
			loadWithContent(mExternalContent, false);
		}
	}

	/**
	 * Opens clicked links in the system browser when allowed and applies the page padding once loading is done.
	 */
	protected class OfflineWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			String originalUrl = view.getOriginalUrl();

			// Returning false leaves loading to the WebView when the fragment has no usable view
			// or no original URL is known.
			if (isViewDestroyed() || !isAdded() || originalUrl == null)
			{
				return false;
			}

			Uri uri = Uri.parse(url);
			return openLink(uri.getScheme() == null ? Uri.parse(fixUrl(url)) : uri);

		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (isViewDestroyed() || !isAdded())
			{
				return;
			}

			float paddingTop = getPaddingTop();
			float paddingBottom = getPaddingBottom();
			float paddingLeft = getPaddingLeft();
			float paddingRight = getPaddingRight();

			// The script is injected only when at least one side is nonzero.
			if (paddingBottom != 0 || paddingTop != 0 || paddingLeft != 0 || paddingRight != 0)
			{
				// CSS shorthand order is top, right, bottom, left. The float values print with a
				// decimal point, for example 12.0px.
				view.loadUrl("javascript:(function(){ document.body.style.padding = '" + getPaddingTop() + "px "
				        + getPaddingRight() + "px " + getPaddingBottom() + "px " + getPaddingLeft() + "px'})();");
			}
		}
	}
}
