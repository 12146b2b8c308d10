package app.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page named by the "PARAMS_URL" argument in a CustomWebView. The view tells this
 * fragment's listener once the page has loaded.
 */
public class WebPageFragment extends Fragment implements CustomWebView.LoadListener
{
	/**
	 * Implemented by the fragment that hosts the page; CustomWebView scrolls its host when the page
	 * has loaded.
	 */
	public interface Listener {}

	public Listener listener;
	public CustomWebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		webView = new CustomWebView(inflater.getContext());
		// Links stay inside the view instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		// Registered before loadUrl so that even a fast page load is reported to this fragment.
		webView.setOneTimeListener(this);
		final Bundle args = getArguments();
		// With no arguments or no URL, the view stays blank and nothing is loaded.
		if(args != null && args.getString("PARAMS_URL") != null)
			webView.loadUrl(args.getString("PARAMS_URL"));
		return webView;
	}
}
