/*
 * Part of the stand-in for the Trusted Web Activity helper library: keeps the verified browser's
 * androidx.browser Token in the app's SharedPreferences, where the launcher stores it and the
 * delegation service loads it.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class SharedPreferencesTokenStore implements TokenStore {

    private static final String KEY = "verified_provider";

    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("twa_token_store", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        prefs.edit().putString(KEY, token == null ? null
                : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }

    @Override
    public Token load() {
        String stored = prefs.getString(KEY, null);
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
    }
}
