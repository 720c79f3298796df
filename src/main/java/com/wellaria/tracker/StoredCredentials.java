/*
 * Keeps a set of account usernames and one password per username in SharedPreferences, under
 * "stored_accounts" and per-user keys built from a URL-safe Base64 form of the username. Most
 * public methods take the static mutex, open one editor, stage changes through private
 * editor-level helpers and finish with apply(), so a password and its set membership land in the
 * same edit. The validity checks gate add() and updateLastUsedAccount(); remove and the password
 * methods write without checking. importLegacyAccounts moves the older single-account
 * "username"/"password" keys into this layout and then deletes them.
 */
package com.wellaria.tracker;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StoredCredentials {
    private final static Logger log = LoggerFactory.getLogger(StoredCredentials.class);

    /**
     * Held by every public method except updateAccounts(Set, SharedPreferences), so reading
     * "stored_accounts" and writing it back cannot interleave with another such call; the lock is
     * reentrant, so add() and remove() can call accounts() while holding it.
     */
    static private final Object mutex = new Object();

    static boolean isValidCredential(String username, String password) {
        return isValidUsername(username) && isValidPassword(password);
    }

    /**
     * Needs at least 3 characters, each a letter, digit, underscore, hyphen, dot or @; "ab" fails
     * on length and "a b" fails on the space.
     */
    static boolean isValidUsername(String username) {
        return username != null
            && username.length() > 2
            && username.matches("\\A[a-zA-Z0-9_\\-.@]*\\z");
    }

    static boolean isValidPassword(String password) {
        return password != null && password.length() > 2;
    }

    static boolean isValidEmail(final String email) {
        return email != null
            && email.contains("@")
            && email.contains(".")
            && !email.contains(" ")
            && email.length() > 4;
    }

    /**
     * With no legacy keys the "" defaults fail isValidCredential, so add() only logs a warning;
     * the legacy keys are removed in a second edit either way.
     */
    static void importLegacyAccounts(SharedPreferences prefs) {
        synchronized (mutex) {
            add(prefs.getString("username", ""), prefs.getString("password", ""), prefs);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("username");
            editor.remove("password");
            editor.apply();
        }
    }

    /**
     * Yields an empty set when nothing is stored; callers may modify the returned copy.
     */
    static Set<String> accounts(SharedPreferences prefs) {
        synchronized (mutex) {
            // Copy, since the set returned by SharedPreferences must not be modified
            return new HashSet<String>(prefs.getStringSet("stored_accounts", new HashSet<String>()));
        }
    }

    /**
     * Only stages the set; the caller must apply the editor.
     */
    private static void updateAccounts(Set<String> accounts, SharedPreferences.Editor editor) {
        log.debug("updateAccounts(): " + accounts);
        editor.putStringSet("stored_accounts", accounts);
    }

    /**
     * Writes without taking the mutex.
     */
    public static void updateAccounts(Set<String> accounts, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        updateAccounts(accounts, editor);
        editor.apply();
    }

    /**
     * Invalid input leaves preferences untouched. Adding an existing username overwrites its
     * password and leaves the set unchanged.
     */
    public static void add(String username, String password, SharedPreferences prefs) {
        synchronized (mutex) {
            if (isValidCredential(username, password)) {
                SharedPreferences.Editor editor = prefs.edit();
                updatePassword(username, password, editor);
                Set<String> accounts = accounts(prefs);
                accounts.add(username);
                updateAccounts(accounts, editor);
                editor.apply();
            } else {
                log.warn("add(): invalid credential: " + username);
            }
        }
    }

    /**
     * No validation; an unknown username still produces an edit that rewrites the unchanged set.
     */
    public static void remove(String username, SharedPreferences prefs) {
        synchronized (mutex) {
            SharedPreferences.Editor editor = prefs.edit();
            removePassword(username, editor);
            Set<String> accounts = accounts(prefs);
            accounts.remove(username);
            updateAccounts(accounts, editor);
            editor.apply();
        }
    }

    public static String getLastUsedAccount(SharedPreferences prefs) {
        synchronized (mutex) {
            return prefs.getString("last_used_account", "");
        }
    }

    public static void updateLastUsedAccount(String username, SharedPreferences prefs) {
        synchronized (mutex) {
            if (isValidUsername(username)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_used_account", username);
                editor.apply();
            }
        }
    }

    /**
     * URL_SAFE, NO_PADDING and NO_WRAP keep the key free of '+', '/', '=' and newlines; "abc"
     * gives "stored_password_YWJj". A null username throws here.
     */
    private static String passwordPrefName(String username) {
        return "stored_password_" + Base64.encodeToString(username.getBytes(TrackerUtils.UTF_8),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static void updatePassword(String username, String password,
                                SharedPreferences.Editor editor) {
        editor.putString(passwordPrefName(username), password);
    }

    public static void updatePassword(String username, String password, SharedPreferences prefs) {
        synchronized (mutex) {
            SharedPreferences.Editor editor = prefs.edit();
            updatePassword(username, password, editor);
            editor.apply();
        }
    }

    private static void removePassword(String username, SharedPreferences.Editor editor) {
        editor.remove(passwordPrefName(username));
    }

    public static void removePassword(String username, SharedPreferences prefs) {
        synchronized (mutex) {
            SharedPreferences.Editor editor = prefs.edit();
            removePassword(username, editor);
            editor.apply();
        }
    }

    public static String getPassword(String username, SharedPreferences prefs) {
        synchronized (mutex) {
            // Returns "" when no password is stored for that username.
            return prefs.getString(passwordPrefName(username), "");
        }
    }

}
