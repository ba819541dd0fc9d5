/*
 * Opens a login URL in a Custom Tab, then catches the redirect back to a fixed custom scheme and
 * turns its code and state query parameters into a result. One instance, held in mOwn, binds the
 * tabs service and launches the page. A redirect arrives either as a new instance, which copies
 * the parsed values into the owner's intent and restarts it, or through the owner's onNewIntent.
 * When the owner resumes without a URL, it sets RESULT_OK with code and state, or RESULT_CANCELED,
 * and finishes. If mParentIntent is set and the owner's own intent carries the redirect, code and
 * state are written into mParentIntent instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

public class CustomTabsActivity extends Activity {
    /**
     * The extra that carries the page to open; onResume removes it after reading it, so it is used
     * only once.
     */
    public static final String kKEY_URL = "kKEY_URL";
    private static final String TAG = MocaaLog.LogModule.MocaaInAppBrowser.toString();
    /**
     * Set by the first instance created, or by a new one once that instance is finishing, and
     * cleared when that instance is destroyed; instances created meanwhile (the redirect) forward
     * to it.
     */
    private static CustomTabsActivity mOwn = null;
    /**
     * Set to true once the resolver lists the pinned package as a handler; nothing in this class
     * sets it back to false.
     */
    private static boolean mChromeCustomTabsUsable = false;
    /**
     * Static, so it outlives the activity; it receives code and state only when the owner's own
     * intent holds redirect data.
     */
    private static Intent mParentIntent = null;
    private final String PACKAGE_NAME_CHROME = "com.android.chrome";
    private final String FIXED_CUSTOM_SCHEME = "com.welbelor.mocaa.customtabs";
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private boolean mReady;

    public static void setParentIntent(Intent intent) {
        mParentIntent = intent;
    }

    public CustomTabsActivity() {
        this.mReady = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_tabs);
        MocaaLog.logDebug(TAG, "call onCreate(): " + this);
        // The isFinishing check lets a new instance take over from an owner that is already
        // closing.
        if (mOwn == null || mOwn.isFinishing()) {
            mOwn = this;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MocaaLog.logDebug(TAG, "call onStart(): " + this);
        if (this == mOwn) {
            // Only the owner binds; onStop calls unbind on every instance, which returns early
            // when there is no connection.
            bindCustomTabsService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MocaaLog.logDebug(TAG, "call onResume(): " + this);
        if (this == mOwn) {
            // The extra is removed before showing the page, so when the owner resumes after the
            // tab it goes to the result branch instead of opening the page again.
            String openUrl = getIntent().getStringExtra(kKEY_URL);
            if (openUrl != null) {
                getIntent().removeExtra(kKEY_URL);
                try {
                    showLoginPage(Uri.parse(openUrl));
                    MocaaLog.logDebug(TAG, "remove open url, show login page: " + this);
                    // The early return skips finish(), so the owner stays under the tab; if an
                    // exception is thrown, the code goes on to set RESULT_CANCELED and finishes.
                    return;
                } catch (Exception ex) {
                    MocaaLog.logError(TAG, "exception on onResume: " + ex.getLocalizedMessage());
                }
                setResult(Activity.RESULT_CANCELED, null);
            } else {
                // Covers the owner being started directly with the redirect URI as its data.
                HashMap<String, String> parsed = getResult(getIntent());
                if (parsed.size() > 0) {
                    if (mParentIntent != null) {
                        mParentIntent.putExtra("code", parsed.get("code"));
                        mParentIntent.putExtra("state", parsed.get("state"));
                    }
                } else if (getIntent().hasExtra("BypassResult")) {
                    Intent data = new Intent();
                    data.putExtra("code", getIntent().getStringExtra("code"));
                    data.putExtra("state", getIntent().getStringExtra("state"));
                    setResult(Activity.RESULT_OK, data);
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
            }
        } else {
            // A non-owner instance was created by the redirect; it passes the parsed values to the
            // owner's intent and restarts the owner.
            HashMap<String, String> parsed = getResult(getIntent());
            if (parsed.size() > 0) {
                mOwn.getIntent().putExtra("BypassResult", true);
                mOwn.getIntent().putExtra("code", parsed.get("code"));
                mOwn.getIntent().putExtra("state", parsed.get("state"));
            } else {
                mOwn.getIntent().putExtra("BypassResult", false);
            }
            // setFlags replaces the intent's earlier flags; SINGLE_TOP reuses the owner when it is
            // on top, so it gets the intent through onNewIntent.
            mOwn.getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mOwn.getIntent());
        }
        // Every path except a successful page launch finishes this instance.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MocaaLog.logDebug(TAG, "call onPause(): " + this);
    }

    @Override
    protected void onStop() {
        unbindCustomTabsService(this);
        super.onStop();
        MocaaLog.logDebug(TAG, "call onStop(): " + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this == mOwn) {
            // Clearing the owner lets the next onCreate claim the role.
            mOwn = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MocaaLog.logDebug(TAG, "call onNewIntent(): " + this);
        // The platform calls onNewIntent before onResume, so values stored here on getIntent() are
        // read by the result branch of onResume.
        HashMap<String, String> parsed = getResult(intent);
        if (parsed.size() > 0) {
            getIntent().putExtra("BypassResult", true);
            getIntent().putExtra("code", parsed.get("code"));
            getIntent().putExtra("state", parsed.get("state"));
            return;
        }
        getIntent().putExtra("BypassResult", false);
    }

    private HashMap<String, String> getResult(Intent intent) {
        HashMap<String, String> parsedParams = new HashMap<>();
        Uri openedUri = intent.getData();
        if (openedUri == null) {
            return parsedParams;
        }
        MocaaLog.logDebug(TAG, "login result - " + openedUri.toString() + ": " + this);
        if (TextUtils.equals(openedUri.getScheme().toLowerCase(), this.FIXED_CUSTOM_SCHEME)) {
            for (String key : openedUri.getQueryParameterNames()) {
                parsedParams.put(key, openedUri.getQueryParameter(key));
            }
        }
        return parsedParams;
    }

    private void bindCustomTabsService(Activity activity) {
        // A live client means the service is already bound, so no second connection is made.
        if (this.mClient != null) {
            return;
        }
        this.mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsActivity.this.mClient = client;
                // warmup with flags 0 asks the browser to start loading ahead of the launch.
                CustomTabsActivity.this.mClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                CustomTabsActivity.this.mClient = null;
            }
        };
        // Binds only to the package named by PACKAGE_NAME_CHROME.
        CustomTabsClient.bindCustomTabsService(activity, PACKAGE_NAME_CHROME, this.mConnection);
    }

    private void unbindCustomTabsService(Activity activity) {
        if (this.mConnection == null) {
            return;
        }
        activity.unbindService(this.mConnection);
        // Both fields are cleared, so the next onStart can bind again.
        this.mClient = null;
        this.mConnection = null;
    }

    private void showLoginPage(Uri uri) {
        // Shows the page title, uses an opaque red toolbar (255, 220, 0, 0) and hides the URL bar
        // on scroll.
        CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).setToolbarColor(Color.argb(255, 220, 0, 0)).enableUrlBarHiding().build();
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.intent.setData(uri);
        // If the pinned package is among the handlers for the URI, the intent is tied to it;
        // otherwise the system chooses a handler.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent.intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (TextUtils.equals(resolveInfo.activityInfo.packageName, PACKAGE_NAME_CHROME)) {
                intent.intent.setPackage(PACKAGE_NAME_CHROME);
                mChromeCustomTabsUsable = true;
            }
        }
        // addFlags keeps NO_HISTORY and adds NEW_TASK.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent.intent);
    }
}
