/*
 * Shows a web page whose address and toolbar title come from the intent extras "url" and "title".
 * onCreate calls setContentView, and the base class then runs initToolbar, which binds the
 * toolbar, title, container and progress bar, followed by initData, which reads the extras, builds
 * a WebView in code, adds it to the container and loads the address. The back key walks back
 * through the WebView history before closing the screen, the toolbar arrow closes it directly, and
 * onDestroy destroys the WebView.
 */
package com.briririo.smarthome.base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;

public class WebViewActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private FrameLayout container;
	private WebView webView;
	private WebSettings webSettings = null;
	private ProgressBar progressBar;

	/**
	 * Both stay null when the intent carries no extras or lacks the key.
	 */
	private String url = null;
	private String title = null;

	@Override
	protected void initViews(){}

	@Override
	protected void initData() {
		// initData depends on initToolbar having bound titleView, container and progressBar, which
		// the base setContentView order guarantees.
		Bundle extra = getIntent().getExtras();
		if(extra != null){
			url   = extra.getString("url");
			title = extra.getString("title");
		}
		titleView.setText(title);

		// Built with the application context rather than declared in the layout; onDestroy
		// destroys it.
		webView = new WebView(getApplicationContext());  
		container.addView(webView);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Each link is loaded in this same WebView, and returning true marks it as
				// handled, so navigation stays inside the screen.
				view.loadUrl(url);
				return true;
			}

			@Override  
			public void onReceivedError(WebView view, int errorCode, String description,  
					String failingUrl) {  
				// Load errors are only logged; the page area keeps whatever it shows.
				Log.i("RRR", "ERR "+errorCode+" "+description);
			}  
		});
		webView.setWebChromeClient(new WebChromeClient() {  
			@Override  
			public void onProgressChanged(WebView view, int newProgress) {  
				progressBar.setProgress(newProgress);  
				// The bar is shown below 100 and hidden at 100, so each new load shows it again.
				if (newProgress < 100) {  
					progressBar.setVisibility(View.VISIBLE);  
				} else if (newProgress == 100) {  
					progressBar.setVisibility(View.GONE);  
				}  
			}  
		});

		webSettings = webView.getSettings();

		// Pinch zoom stays on while the on-screen zoom buttons are hidden; JavaScript and DOM
		// storage are enabled for the loaded pages.
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		loadUrl(webView, url);
	}
	
	@Override
	protected void onViewClick(View v){
		// Any view registered through the base click helpers closes the screen.
		finish();
	}

	public void loadUrl(WebView view,String url) {  
		view.loadUrl(url);  
	}

	@Override  
	protected void onResume() {  
		super.onResume();  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The null check covers a destroy that happens before initData created the WebView.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
	}

	/**
	 * 捕获返回按键
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                // With history, back goes to the previous page and the activity stays open.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return false;
                }
                // The WebView is hidden before finish when there is no page to go back to.
                webView.setVisibility(View.GONE);
            }
            finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
	}
	  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Triggers initToolbar, initViews and initData through the BaseActivity override.
        setContentView(R.layout.webview_activity);


    } 
     

	@Override
	protected void initToolbar() {
		toolbar    = findView(R.id.tb_common_toolbar);
		titleView  = findView(R.id.tv_toolbar_title);

		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		// Valid only after setSupportActionBar above, which makes getSupportActionBar non-null.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationIcon(R.mipmap.ic_back);

		// The back arrow closes the screen directly, skipping WebView history, through a
		// ThrottledClickListener built with 1000L.
		toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {

            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // Bound here rather than in initViews, yet initData still finds them ready, since
        // initToolbar runs first.
        container = (FrameLayout)findView(R.id.layoutContainer);
        progressBar =(ProgressBar)findView(R.id.progress) ;
    }


}
