/*
 * Stand-in for the launcher activity of the Trusted Web Activity helper library, which no registry
 * here serves. onCreate opens getLaunchingUrl() in the browser through a Custom Tabs intent and
 * records that browser as the verified provider in the token store that the delegation service
 * (services.BaseService) checks its callers against. getLaunchingUrl gives the intent's data when
 * it has some, else the start address named in the manifest under DEFAULT_URL.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.Token;

public class LauncherActivity extends Activity {

    static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        // The default browser, if it offers Custom Tabs.
        String browser = CustomTabsClient.getPackageName(this, null);
        if (browser != null) {
            tab.intent.setPackage(browser);
            Token token = Token.create(browser, getPackageManager());
            if (token != null) new SharedPreferencesTokenStore(this).store(token);
        }
        tab.launchUrl(this, getLaunchingUrl());
    }

    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(metaData.getString(METADATA_DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
