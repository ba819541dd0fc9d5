/*
 * Day-long "do not open" list, kept in a SharedPreferences file of its own through the
 * MocaaDoNotOpenList base. The value stored under a URL is read as a millisecond timestamp, and
 * containsURL treats the URL as suppressed until one day past it, deleting the entry once it has
 * expired.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.SharedPreferences;

class MocaaDoNotOpenTodayList extends MocaaDoNotOpenList
{
    // 하루
    private static long kDURATION_MILLISECONDS = 24 * 1000 * 3600;
    
    private static final String kNAME_OF_PREFERENCE = "com.welbelor.mocaa.MocaaDoNotOpenTodayList";
    
    private static MocaaDoNotOpenTodayList sInstance = null;
    
    
    private MocaaDoNotOpenTodayList(Activity activity)
    {
        super(activity, kNAME_OF_PREFERENCE);
    }
    
    /**
     * The first caller's activity builds the single instance; later calls return it whatever
     * activity they pass.
     */
    public static MocaaDoNotOpenTodayList getInstance(Activity activity)
    {
        if(null == sInstance)
        {
            sInstance = new MocaaDoNotOpenTodayList(activity);
        }
        return sInstance;
    }

    @Override
    public boolean containsURL(String url)
    {
        if(!mPreferences.contains(url))
            return false;
        
        long saved = mPreferences.getLong(url, 0);
        
        // Expired entries are removed
        if(System.currentTimeMillis() > saved + kDURATION_MILLISECONDS)
        {
            
            SharedPreferences.Editor e = mPreferences.edit();
            e.remove(url);
            e.commit();
            
            return false;
        }
        else
        {
            return true;
        }
        
    }

}
