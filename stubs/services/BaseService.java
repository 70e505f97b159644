/*
 * Stand-in for the delegation service of the Trusted Web Activity helper library, which no registry
 * here serves. It is androidx.browser's TrustedWebActivityService with its token store supplied:
 * only the browser that the launcher recorded may post the web app's notifications through the app.
 */
package services;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

public class BaseService extends TrustedWebActivityService {

    @Override
    public TokenStore getTokenStore() {
        return new SharedPreferencesTokenStore(this);
    }
}
