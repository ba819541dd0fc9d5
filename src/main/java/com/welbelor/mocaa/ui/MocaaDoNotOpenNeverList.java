/*
 * Lazily created single instance of the URL list, bound to its own preferences file name.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;

/**
 * URLs the user chose never to see again. Entries do not expire; they live in their own
 * preferences file.
 */
class MocaaDoNotOpenNeverList extends MocaaDoNotOpenList
{
    /**
     * Changing this name points the list at a new, empty preferences file, and every stored entry
     * is lost from view.
     */
    private static final String kNAME_OF_PREFERENCE = "com.welbelor.mocaa.MocaaDoNotOpenNeverList";

    /**
     * Singleton, so only the first caller's activity is passed to the base constructor.
     */
    private static MocaaDoNotOpenNeverList sInstance = null;


    private MocaaDoNotOpenNeverList(Activity activity)
    {
        super(activity, kNAME_OF_PREFERENCE);
    }

    public static MocaaDoNotOpenNeverList getInstance(Activity activity)
    {
        if(null == sInstance)
        {
            // Later calls return this same instance, whatever activity they pass.
            sInstance = new MocaaDoNotOpenNeverList(activity);
        }
        return sInstance;
    }
}
