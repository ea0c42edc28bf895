/*
 * Runs a web OAuth flow in a WebView: it loads the authUrl extra, checks each page start, and
 * pulls the authorization result out of the redirect URL. A URL with an error marker closes the
 * activity. A URL with a code, or with an oauth_verifier sent together with the optional ts
 * secret, becomes a parameter map for the subclass's startAuthorize, after which loading stops. A
 * progress dialog covers loading until a page finishes.
 */
package com.qualeto.android.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectExtra;

public abstract class WebViewOAuthActivity extends TrackedRoboActivity {

    @InjectExtra("authUrl")
    protected String url;

    @InjectExtra(optional = true, value = "ts")
    protected String tokenSecret;

    protected WebView webView;

    @Inject
    protected JacksonMapper jacksonMapper;

    protected ProgressingDialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new ProgressingDialog(this);
        dialog.show();
        setContentView(R.layout.activity_web_view);
        webView = (WebView) findViewById(R.id.web_view);
        // Subclasses set their title here, after the layout has been inflated.
        initTopBar();
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked at page start so a redirect is caught before its page renders.
                authorize(url, tokenSecret);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dialog.dismiss();
            }
        };
        webView.setWebViewClient(webViewClient);
    }

    protected abstract void initTopBar();

    public void authorize(String authUrl, String tokenSecret) {
        Uri uri = Uri.parse(authUrl);
        // Error markers win over any code or verifier in the same URL.
        if (authUrl.indexOf("&error_uri") != -1 || authUrl.indexOf("&checkType=error") != -1) {
            finish();
        } else {
            // For example, a redirect ending in "?state=x&code=abc" yields the map {code=abc}.
            if (authUrl.indexOf("&code") != -1) {
                Map<String, Object> accessParams = new HashMap<String, Object>();
                accessParams.put("code", uri.getQueryParameter("code"));
                startAuthorize(accessParams);
                webView.stopLoading();
            } else if (authUrl.indexOf("&oauth_verifier") != -1) {
                Map<String, Object> accessParams = new HashMap<String, Object>();
                accessParams.put("oauth_token", uri.getQueryParameter("oauth_token"));
                accessParams.put("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
                accessParams.put("ts", tokenSecret);
                startAuthorize(accessParams);
                webView.stopLoading();
            }
        }
    }

    protected abstract void startAuthorize(Map<String, Object> accessParams);

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }

}
