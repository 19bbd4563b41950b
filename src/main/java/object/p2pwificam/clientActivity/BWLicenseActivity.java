/*
 * Displays a license page from the app's assets in a WebView, choosing the file by device
 * language. For example, language "fr" gives CLUF_BW_PIX_FR.html. If no asset has that name,
 * CLUF_BW_PIX_EN.html is loaded instead.
 */
package object.p2pwificam.clientActivity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;

import object.easyview.idoorphone.R;

public class BWLicenseActivity extends BaseActivity{

	private WebView 	mWebView;
	private WebSettings mWebSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bw_license);
		WebView wView = (WebView) findViewById(R.id.webview);
		mWebSettings = wView.getSettings();
		// SINGLE_COLUMN lays the page out to fit the view's width.
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		Locale locale = this.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		Log.i("tag", "lang:" + lang);

		String url = "file:///android_asset/";
		String fileName = String.format("CLUF_BW_PIX_%s.html", lang.toUpperCase());
		
		boolean exists = assertIsExists(fileName);
		if (!exists) {
			Log.i("tag", fileName + " not exists!");
			fileName = "CLUF_BW_PIX_EN.html";
		}
		
		url += fileName;
		Log.i("tag", "url:" + url);
		wView.loadUrl(url);

	}
	
	/**
	 * Lists only the top level of the assets folder and needs an exact name match. An IOException
	 * is logged and counts as not found, which leads to the English fallback.
	 */
	private boolean assertIsExists(String fileName) {
		boolean hasExists = false;
		AssetManager assetManager = getAssets();
		try {
			String[] fileNames = assetManager.list("");
			for (int i = 0; i < fileNames.length; ++i) {
				if (fileNames[i].equals(fileName)) {
					hasExists = true;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hasExists;
	}

}
