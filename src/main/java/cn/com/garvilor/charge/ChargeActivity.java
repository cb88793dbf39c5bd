/*
 * Sets a custom action bar title with an up button. It then opens a WebView on the backend root
 * plus charge, passing the cached session token and the app language as query parameters. The up
 * button finishes the screen.
 */
package cn.com.garvilor.charge;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;

/**
 * The purchase screen: shows the backend's charge page for the logged-in user. It sells nothing
 * itself.
 */
public class ChargeActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags; the calls below
            // turn home and up back on.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.line_title_layout);
            TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.display_title);
            titleText.setText(getString(R.string.charge_title));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        AstarUtility.forceDisableEdgeToEdge(getWindow(), this);

        // Reads the token from the cached userData that LoginEvent writes, so this screen expects
        // a logged-in user.
        String token = JSONObject.parseObject(CacheObject.getInstance().getString("userData", "")).getString("token");
        WebView webView = (WebView) findViewById(R.id.charge_web_view);
        // Links open inside this screen, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The root comes from AstarUtility.getRootUrl(), the same root the backend events post to.
        webView.loadUrl(AstarUtility.getRootUrl() + "charge?token=" + token
                + "&lang=" + AstarUtility.getParamLocal(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
