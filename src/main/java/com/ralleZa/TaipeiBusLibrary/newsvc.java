/*
 * Shows the web page named by href in the intent's bundle extra, and calls app.showgadi when
 * app.gadi reports it is loaded.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.Bundle;
import android.webkit.WebViewClient;

public class newsvc extends templatevc {
    private Bundle bundle;
    private ObservableWebView wv;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsvc);
        isThisShowAD=false;
        bundle = getIntent().getBundleExtra("bundle");
        wv = (ObservableWebView) findViewById(R.id.wv);
        // A plain WebViewClient keeps clicked links loading inside this view.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(bundle.getString("href"));
        if (app.gadi.isLoaded()) {
            app.showgadi();
        }

    }


}
