/*
 * Shows a privacy policy or FAQ screen chosen by the key_policy intent extra. The title comes from
 * string resources, and the body is HTML read from the asset named policy or faq and rendered with
 * Html.fromHtml. Any other key gives an empty title and body.
 */
package com.welmevan.babyfunny.collections;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

public class PolicyActivity extends BannerAdActivity {
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_policy);
        // The layout's own name_title view stands in for the hidden action bar.
        getSupportActionBar().hide();

        // Get intent data
        final String key = getIntent().getStringExtra("key_policy");

        // Display toolbar text
        ((TextView) findViewById(R.id.name_title)).setText(getTitleForKey(key));

        // Load html data
        ((TextView) findViewById(R.id.text_info)).setText(Html.fromHtml(loadContentForKey(key)));
    }

    @Override
    public String getAdUnitId() {
        return getString(R.string.admod_ad_policy_banner_unit_id);
    }

    private String getTitleForKey(String key) {
        if (key.equals("key_policy")) {
            return getString(R.string.privacy_policy);
        } else if (key.equals("key_faq")) {
            return getString(R.string.faq);
        } else {
            return "";
        }
    }

    private String loadContentForKey(String key) {
        if ("key_policy".equals(key)) {
            return readAssetText("policy");
        } else if (key.equals("key_faq")) {
            return readAssetText("faq");
        } else {
            return "";
        }
    }

    /**
     * Returns "" when the asset cannot be opened or read, so a missing file shows an empty page
     * after the stack trace is printed.
     */
    private String readAssetText(String file) {
        String output = "";
        InputStream is;

        try {
            is = getApplicationContext().getAssets()
                    .open(file);
            output = CommonUtils.readStream(is);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return output;
    }

    // onClick method for the back button
    public void clickBack(View v) {
        super.onBackPressed();
    }
}
