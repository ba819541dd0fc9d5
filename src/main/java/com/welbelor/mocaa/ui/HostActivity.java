/*
 * Hosts popup, banner and coupon web views by reading a view type from its launch extras in
 * onCreate and opening InAppBrowserActivity for it. A simple popup opens one page, a banner
 * request opens one browser per unsuppressed banner, and a coupon request opens one page with a
 * nonce added to its query. Each browser returns through onActivityResult, keyed by request code,
 * which decides when this activity finishes and which listener hears about it. The two listeners
 * are static fields that are shared by every instance: setters fill them before launch, and
 * onDestroy clears both.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.TokenUtil;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends Activity 
{
    
    //  Popup View Type
    public static final int kTYPE_POPUP     = 1;
    public static final int kTYPE_BANNER    = 2;
    public static final int kTYPE_COUPON    = 3;
    
    
    //  Request Code 
    private static final int REQ_BANNER_ACTIVITY    = 9931;
    private static final int REQ_VIEWTYPE_ACTIVITY  = 9933;
    private static final int REQ_COUPONTYPE_ACTIVITY  = 9934;

    //  For POPUP
    public static final String kKEY_VIEWTYPE         = "kKEY_VIEWTYPE";

    public static final String kKEY_BANNERNAMES  = "kKEY_BANNERNAMES";
    public static final String kKEY_BANNERINFOS  = "kKEY_BANNERINFOS";
    
    /**
     * Static, so a listener set before startActivity is the one this instance later notifies; each
     * instance's onDestroy sets both back to null.
     */
    private static MocaaListener.PopupListener sPopupListener = null;
    private static MocaaListener.CouponListener sCouponListener = null;
    
    /**
     * Set once in onCreate from kKEY_VIEWTYPE and checked again in onActivityResult to decide
     * whether a returning browser ends this activity.
     */
    private int mViewType = 0;
    /**
     * Counts banner browsers launched and not yet returned; it goes up in showBannerPopup and down
     * in onActivityResult, and this activity closes when it reaches zero.
     */
    private int mBannerCount = 0;
    
    /**
     * The never list is checked first, so the today list's containsURL, which can remove an
     * expired entry, runs only for URLs the never list does not hold.
     */
    private boolean checkDoNotOpenOption(String url)
    {
        {
            MocaaDoNotOpenNeverList nl = MocaaDoNotOpenNeverList.getInstance(this);
            if(nl.containsURL(url))
            {
                return true;
            }
        }
        
        {
            MocaaDoNotOpenTodayList tl = MocaaDoNotOpenTodayList.getInstance(this);
            if(tl.containsURL(url))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * An exception from the popup listener is swallowed, so finish() still runs.
     */
    private void finishWithCloseEvent()
    {
        try
        {
            if(null != sPopupListener)
            {
                sPopupListener.onClosed();
            }
        }
        catch(Exception e)
        {
            
        }
        finish();
    }
    
    /**
     * Notifies only the coupon listener, never the popup listener, before finishing.
     */
    private void finishWithCouponCloseEvent(int resultCode, Intent data)
    {
        if(null != sCouponListener)
        {
            sCouponListener.onClosed();
        }
        finish();
    }
    
    private static String makeEncodeUrl(final String url, HashMap<String, String> properties)
    {
        return String.format("%s?%s", url, TokenUtil.getQueryParameter(properties));
    }
    
    /**
     * A JSON parse failure is still delivered through onResult, as a result built from the
     * exception. Without a coupon listener the answer is dropped.
     */
    static void raiseCouponListener(String json)
    {
        if(null == sCouponListener)
        {
            return;
        }
        try{
            sCouponListener.onResult(MocaaCouponResult.resultFromJSONObject(new JSONObject(json)));
        }
        catch(JSONException jsE){
            sCouponListener.onResult(MocaaCouponResult.resultFromException(jsE));
        }
    }
    
    public static void setCouponListener(MocaaListener.CouponListener listener)
    {
        sCouponListener = null;
        sCouponListener = listener;
    }
    
    public static void setPopupListener(MocaaListener.PopupListener listener)
    {
        sPopupListener = null;
        sPopupListener = listener;
    }
    
    /**
     * Each entry of kKEY_BANNERNAMES names a nested Bundle in arg that holds one banner's info,
     * and every launch shares REQ_BANNER_ACTIVITY, so results are told apart only by counting.
     */
    private void showBannerPopup(Bundle arg)
    {
        
        String bannerNames[] = arg.getStringArray(kKEY_BANNERNAMES);
        
        for(String item : bannerNames)
        {  
            final Bundle b = arg.getBundle(item);
            MocaaBannerInfo mbi = new MocaaBannerInfo(b);
            String url = mbi.getContent();
            {                
                // A suppressed banner is skipped without being counted or launched.
                if(this.checkDoNotOpenOption(url))
                {
                    continue;
                }
                
            }

            boolean useDoNotOpenAgain = mbi.getIsCloseCheckbox();
            // A case-insensitive match of the banner type against this literal sets only the
            // kKEY_USE_IMAGE_HTML_FRAME extra.
            boolean isHtmlFrame = mbi.getBannerType().equalsIgnoreCase("BNT001");
            
            final Intent view = new Intent(this, InAppBrowserActivity.class );
            view.putExtra("kKEY_ACTIVITY_TYPE"       , InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
            view.putExtra("kKEY_URL"                 , url);
            view.putExtra("kKEY_AUTH_HEADER"         , true);
            view.putExtra("kKEY_USE_TOP_FRAME"       , false);
            view.putExtra("kKEY_USE_BOTTOM_FRAME"    , true);
            // Banner browsers always offer the one-day option; the permanent option depends on the
            // banner info.
            view.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            view.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY",true);
            view.putExtra("kKEY_USE_USE_SCROLL_TOP"  , false);
            view.putExtra("kKEY_USE_IMAGE_HTML_FRAME", isHtmlFrame);
            
            view.putExtra("kIS_BANNER"               , true);
            view.putExtra("kBANNER_ID"               , mbi.getBannerId());
            view.putExtra("kBANNER_CODE"             , mbi.getBannerCode());
            ++mBannerCount;
            startActivityForResult(view, REQ_BANNER_ACTIVITY);
            
        }
        
        // If every banner was suppressed, for example three names all on a list, nothing was
        // launched and no result will arrive, so the close is reported and the activity finishes
        // here.
        if(mBannerCount <= 0)
        {
            if(null != sPopupListener)
            {
                sPopupListener.onClosed();
            }
            finish();
        }
    }
    
    /**
     * Coupon URLs are not checked against the suppression lists.
     */
    private void showCouponPopup(Bundle arg)
    {
        String url = arg.getString("kKEY_URL");
        int nonce = arg.getInt("kKEY_COUPON_NONCE");
        HashMap<String, String> map = new HashMap<String, String>();
        // The nonce goes in first and putAll runs after it, so a "nonce" key in kKEY_PROPERTY
        // replaces it in the query. With nonce 42 and properties {nonce: "7"}, the query carries 7
        // while the kKEY_COUPON_NONCE extra still carries 42.
        map.put("nonce", Integer.toString(nonce));
        HashMap<String, String> propertyMap = (HashMap<String, String>)arg.get("kKEY_PROPERTY");

        if(null != propertyMap)
        {
            map.putAll(propertyMap);
        }
        url = makeEncodeUrl(url, map);
        
        final Intent view = new Intent(this, InAppBrowserActivity.class );
        view.putExtra("kKEY_ACTIVITY_TYPE"       , InAppBrowserActivity.kACTIVITY_TYPE_COUPON);
        view.putExtra("kKEY_URL"                 , url);
        view.putExtra("kKEY_AUTH_HEADER"         , true);
        view.putExtra("kKEY_USE_TOP_FRAME"       , true);
        view.putExtra("kKEY_USE_BOTTOM_FRAME"    , false);
        view.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN",false);
        view.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY",false);
        view.putExtra("kKEY_USE_USE_SCROLL_TOP"  , true);
        view.putExtra("kKEY_COUPON_NONCE"        , nonce);
        view.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        
        startActivityForResult(view, REQ_COUPONTYPE_ACTIVITY);
    }
    
    private void showSimplePopup(Bundle arg)
    {
        String url = arg.getString("kKEY_URL");
        HashMap<String, String> propertyMap = (HashMap<String, String>)arg.get("kKEY_PROPERTY");
        
        // Without properties the URL is opened as given, with no "?" appended.
        if(null != propertyMap )
        {
            url = makeEncodeUrl(url, propertyMap);
        }        
        
        // Suppression is checked against the URL the browser opens and stores, properties
        // included.
        if(checkDoNotOpenOption(url))
        {
            if(null != sPopupListener)
            {
                sPopupListener.onClosed();
            }
            finish();
            return;
        }
        
        // Flags missing from arg read as false.
        boolean bUseTopFrame = arg.getBoolean("kKEY_USE_TOP_FRAME");
        boolean bUseBottomFrame = arg.getBoolean("kKEY_USE_BOTTOM_FRAME");
        boolean bUseDoNotOpenAgain = arg.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        boolean bUseDoNotOpenToday = arg.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        boolean bUseScrollTop = arg.getBoolean("kKEY_USE_USE_SCROLL_TOP");
        
        final Intent view = new Intent(this, InAppBrowserActivity.class );
        view.putExtra("kKEY_ACTIVITY_TYPE"       , InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
        view.putExtra("kKEY_URL"                 , url);
        view.putExtra("kKEY_AUTH_HEADER"         , true);
        view.putExtra("kKEY_USE_TOP_FRAME"       , bUseTopFrame);
        view.putExtra("kKEY_USE_BOTTOM_FRAME"    , bUseBottomFrame);
        view.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", bUseDoNotOpenAgain);
        view.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", bUseDoNotOpenToday);
        view.putExtra("kKEY_USE_USE_SCROLL_TOP"  , bUseScrollTop);
        view.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        
        startActivityForResult(view, REQ_VIEWTYPE_ACTIVITY);
    }
    
    /**
     * Two independent passes run: an error report that applies to every non-coupon request, then
     * dispatch by request code, which decides whether to finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        boolean shouldInvokeCloseListener = false;
        
        boolean isBrowserError = InAppBrowserActivity.kRESULT_CODE_EXCEPTION == resultCode;
        boolean isCoupon = REQ_COUPONTYPE_ACTIVITY == requestCode;
        try
        {
            // Report the browser's error result to a popup listener that accepts results
            boolean errorApplied = isBrowserError && 
                    !isCoupon && null != sPopupListener && sPopupListener instanceof MocaaListener.PopupResultListener;
            if(errorApplied)
            {
                 // "{}" is sent when the browser gave no "exception" extra; if data is null, the
                 // call throws, the catch below absorbs it, and no result is sent.
                 String errorMsg = "{}";
                 if(data.hasExtra("exception"))
                     errorMsg = data.getStringExtra("exception");
                 
                 ((MocaaListener.PopupResultListener)sPopupListener).onResult(MocaaResult.resultFromError(MocaaError.SDK_CONTENTS_EXCEPTION, errorMsg));
            }
        }
        catch(Exception e)
        {
            
        }
        
        if(REQ_VIEWTYPE_ACTIVITY == requestCode)
        {
            // A view-type result finishes this activity only when the activity was started as a
            // simple popup; otherwise it stays open.
            if(kTYPE_POPUP != mViewType)
            {
                return;
            }
            shouldInvokeCloseListener = true;
        }
        else if(REQ_BANNER_ACTIVITY == requestCode)
        {
            --mBannerCount;
            if(null != data){
                // The banner id defaults to 0 when missing, and appending "" turns a missing
                // banner code into the text "null".
                MocaaSDK.writePlatformLogByBannerInfo(this, data.getIntExtra("kBANNER_ID", 0), data.getStringExtra("kBANNER_CODE")+"", "close", null);
            }
            // Only the last banner to return triggers the close event; earlier returns just
            // decrement.
            if(mBannerCount <= 0)
            {
                shouldInvokeCloseListener = true;
            }
        }
        else if(REQ_COUPONTYPE_ACTIVITY == requestCode)
        {
            // Coupon results finish through finishWithCouponCloseEvent, which notifies only the
            // coupon listener and never the popup close listener.
            if(kTYPE_COUPON == mViewType){
                finishWithCouponCloseEvent(resultCode, data);
            }
            return;
        }
        else
        {
            // Request codes this class did not issue are ignored.
            return;
        }
        
        if(shouldInvokeCloseListener)
        {
            finishWithCloseEvent();
        }
    }
    
    /**
     * A view type other than 1, 2 or 3 launches nothing, and the activity stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle b = getIntent().getExtras();
        mViewType = b.getInt(kKEY_VIEWTYPE);
        if(kTYPE_POPUP == mViewType)
        {
            showSimplePopup(b);
        }
        else if(kTYPE_BANNER == mViewType)
        {
            showBannerPopup(b);
        }
        else if(kTYPE_COUPON == mViewType)
        {
            showCouponPopup(b);
        }
        
    }
    
    /**
     * Clears both static listeners, so they must be set again before the next launch.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        this.setPopupListener(null);
        this.setCouponListener(null);
    }
}
