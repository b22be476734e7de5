/*
 * Loads the page given as the "url" extra into a WebView, under the "title" extra, with a back
 * button that closes the screen; getIntent builds the matching Intent.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorritor.R;

/**
 * Shows a web page, such as an agreement or the help, under a title.
 */
public class WebActivity extends Activity {

    /**
     * Static and with three parameters, so it overloads Activity.getIntent() rather than
     * overriding it; SuperActivity.setUserAgreement uses it to pass a page and a title.
     */
    public static Intent getIntent(Context context, String url, String title) {
        return new Intent(context, WebActivity.class).putExtra("url", url).putExtra("title", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_web);
        ((TextView) findViewById(R.id.udcredit_toolbar_tv_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.udcredit_toolbar_tv_right).setVisibility(View.GONE);
        findViewById(R.id.udcredit_toolbar_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((WebView) findViewById(R.id.udcredit_web)).loadUrl(getIntent().getStringExtra("url"));
    }
}
