/*
 * Keeps the accounts shown in the sign-in drop-down as one JSON list under a single PrefsCache
 * key. Every read decodes the whole list again, and every change writes the whole list back.
 * Saving and removing both start from without(), so a name is never stored twice.
 */
package app.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnonor.sdk.domain.ValnonorUserInfo;

import app.util.PrefsCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The accounts saved on this device for the sign-in drop-down, newest first, kept through
 * PrefsCache.
 */
public class AccountStorage {
    private static final String KEY = "accounts";
    private static AccountStorage instance;
    private final Gson gson = new Gson();
    private PrefsCache prefs;

    /**
     * A single shared instance, whose prefs are refreshed from each caller's context; prefs is set
     * here before any use.
     */
    public static synchronized AccountStorage getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStorage();
        }
        instance.prefs = PrefsCache.getInstance(context);
        return instance;
    }

    public List<ValnonorUserInfo> getAccounts() {
        String saved = prefs.getValue(KEY);
        // An empty stored value means nothing is saved yet; a JSON null decoded by Gson also ends
        // as the empty list returned below.
        List<ValnonorUserInfo> accounts = saved.equals("") ? null
                : gson.<List<ValnonorUserInfo>>fromJson(saved, new TypeToken<List<ValnonorUserInfo>>() {
        }.getType());
        return accounts == null ? new ArrayList<ValnonorUserInfo>() : accounts;
    }

    public boolean hasAccount(String username) {
        for (ValnonorUserInfo account : getAccounts()) {
            // An exact, case-sensitive match on the name.
            if (account.username.equals(username)) {
                return true;
            }
        }
        return false;
    }

    /** Saves the account first in the list, in place of an earlier entry of the same name. */
    public void saveAccount(String username, String password) {
        // With [b, a] stored, saving a gives [a, b]: the old entry is dropped and the new one is
        // put at index 0.
        List<ValnonorUserInfo> accounts = without(username);
        ValnonorUserInfo account = new ValnonorUserInfo();
        account.username = username;
        account.password = password;
        accounts.add(0, account);
        prefs.putValue(KEY, gson.toJson(accounts));
    }

    public void removeAccount(String username) {
        prefs.putValue(KEY, gson.toJson(without(username)));
    }

    private List<ValnonorUserInfo> without(String username) {
        List<ValnonorUserInfo> accounts = getAccounts();
        for (Iterator<ValnonorUserInfo> it = accounts.iterator(); it.hasNext(); ) {
            // Every entry with that name is dropped, not only the first.
            if (it.next().username.equals(username)) {
                it.remove();
            }
        }
        return accounts;
    }
}
