/*
 * Base for URL suppression lists. A subclass picks the preferences file name, and the base handles
 * membership checks and adding entries.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * A list of URLs the user chose not to be shown, kept in a preferences file of its own. Each entry
 * maps the URL to the time in milliseconds it was added.
 */
abstract class MocaaDoNotOpenList
{
    /**
     * Only the preferences are kept, not the activity that opened them.
     */
    protected SharedPreferences mPreferences;

    protected MocaaDoNotOpenList(Activity activity, String prefName)
    {
        mPreferences = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public boolean containsURL(String url)
    {
        // Membership is just key presence; the stored time is not read here, so an entry counts
        // however old it is.
        return mPreferences.contains(url);
    }

    public void addURL(String url)
    {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putLong(url, System.currentTimeMillis());
        // commit writes synchronously. Adding a URL that is already present overwrites its stored
        // time.
        e.commit();
    }
}
