/*
 * Shows a web page in a WebView inside this activity, set up from the launching intent's extras,
 * in one of three modes (plain view, login or coupon) that each pick their own WebViewClient.
 * onCreate reads the extras, builds the frames and buttons, then makes one first load after
 * clearing cookies. The clients share the progress bar and back button, and they catch special
 * URLs: a session timeout closes the screen, a login finish URL returns code and state, a coupon
 * URL passes its code to HostActivity, and banner links start other apps. The chrome client
 * handles popups and the page's file input, and finish() saves the state of the do-not-open
 * checkboxes.
 */
package com.welbelor.mocaa.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InAppBrowserActivity extends Activity {
	/**
	 * Mode values 0, 1 and 2 pick the client in createWebViewClient; any other value makes that
	 * method throw IllegalArgumentException during onCreate.
	 */
	public static final int kACTIVITY_TYPE_VIEW		= 0x0;
	public static final int kACTIVITY_TYPE_LOGIN	= kACTIVITY_TYPE_VIEW	+ 1;
	public static final int kACTIVITY_TYPE_COUPON	= kACTIVITY_TYPE_LOGIN	+ 1;

	/**
	 * Extra keys read by initData. A missing boolean reads as false and a missing int as 0, so an
	 * intent without kKEY_ACTIVITY_TYPE opens in view mode.
	 */
	public static final String kKEY_AUTH_HEADER			= "kKEY_AUTH_HEADER";
	public static final String kKEY_ACTIVITY_TYPE		= "kKEY_ACTIVITY_TYPE";

	public static final String kKEY_PROPERTY			= "kKEY_PROPERTY";
	public static final String kKEY_COUPON_NONCE		= "kKEY_COUPON_NONCE";
	public static final String kKEY_COUPON_RESULT		= "kKEY_COUPON_RESULT";

	/**
	 * 링크 타켓
	 */
	public static final String kKEY_LINK_TARGET			= "kKEY_LINK_TARGET";

	/**
	 * Banner ID
	 */
	public static final String kBANNER_ID				= "kBANNER_ID";
	/**
	 * Banner code
	 */
	public static final String kBANNER_CODE				= "kBANNER_CODE";
	/**
	 * When this extra is true, initData also reads the banner id and code. The close buttons
	 * return them, and the banner log calls send them.
	 */
	public static final String kIS_BANNER				= "kIS_BANNER";

	/**
	 * The URL given under this key is loaded first, and it is the entry that finish() adds to the
	 * do-not-open lists.
	 */
	public static final String kKEY_URL					= "kKEY_URL";
	public static final String kKEY_USE_TOP_FRAME		= "kKEY_USE_TOP_FRAME";
	public static final String kKEY_USE_BOTTOM_FRAME	= "kKEY_USE_BOTTOM_FRAME";
	public static final String kKEY_USE_DO_NOT_OPEN_AGAIN	= "kKEY_USE_DO_NOT_OPEN_AGAIN";
	public static final String kKEY_USE_DO_NOT_OPEN_TODAY	= "kKEY_USE_DO_NOT_OPEN_TODAY";
	public static final String kKEY_USE_USE_SCROLL_TOP	= "kKEY_USE_USE_SCROLL_TOP";
	public static final String kKEY_USE_IMAGE_HTML_FRAME	= "kKEY_USE_IMAGE_HTML_FRAME";


	/**
	 * Result code that loadUrl sets when the first load throws. Its intent carries an "exception"
	 * extra with JSON text when the conversion succeeds.
	 */
	public static final int kRESULT_CODE_EXCEPTION = 3000;

	private final static String TAG = MocaaLog.LogModule.MocaaInAppBrowser.toString();

	/**
	 * Set once by initData before setupView runs. setupView reads the mode and the frame flags
	 * from them.
	 */
	private boolean mAuthHeader;
	private int mActivityType;
	private String mContentUrl;
	private boolean mUseTopFrame;
	private boolean mUseBottomFrame;
	private boolean mUseDoNotOpenAgain;
	private boolean mUseDoNotOpenToday;
	private boolean mUseScrollTop;
	/**
	 * Set in setupView. mWebView must be assigned before loadUrl, and both checkboxes must be
	 * assigned before finish() reads them.
	 */
	WebView mWebView;
	ProgressBar mProgressBar;
	Button mBtnCloseWindow;
	Button mBtnBack;
	CheckBox mDontOpenNever;
	CheckBox mDontOpenToday;
	/**
	 * Banner ID
	 */
	private int mBannerId;
	/**
	 * Banner code
	 */
	private String mBannerCode;
	private boolean mIsBanner;

	/**
	 * Makes sure the banner "view" log is written only once per activity, on the first finished
	 * page in view mode, even though later navigations call onPageFinished again.
	 */
	private boolean mLoadedBannerUrl;

	/**
	 * REQUEST_SELECT_FILE tags the chooser started by ImageChooser. REQUEST_PERMISSION_STORAGE
	 * tags the permission request made by onShowFileChooser.
	 */
	public static final int REQUEST_SELECT_FILE = 100;
	public static final int REQUEST_PERMISSION_STORAGE = 101;
	/**
	 * Pending answer for the page's file input. onShowFileChooser sets it, and onActivityResult or
	 * a refused permission answers it and sets it back to null.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * A "file:" URI of the temp file the camera was asked to write. It is used when the camera
	 * returns no intent data.
	 */
	private String mCameraPhotoPath;

	/**
	 * The duration is in milliseconds. The margins are dp values that setupView turns into pixels,
	 * so the WebView sits between the 44 dp top bar and the 44 dp bottom bar when they are shown.
	 */
	private static final int kDURATION_SCROLL_TOP = 700;
	private static final int kMARGIN_TOP_DP = 44;
	private static final int kMARGIN_BOTTOM_DP = 44;

	/**
	 * Removes all WebView cookies before the first load. From Lollipop the removal runs in the
	 * background, and the callback flushes the emptied store to disk. Older releases use
	 * CookieSyncManager, which is created if it does not exist yet, and then sync. Any exception
	 * is only logged, so loading still goes ahead.
	 */
	private void clearCookies()
	{
		try {
			CookieManager cookie = CookieManager.getInstance();
			// Android from version 5.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookie.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							CookieManager.getInstance().flush();
						}
					}
				});
			}
			// Android until version 4.4
			else {
				CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
				if (cookieSyncManager == null) {
					cookieSyncManager = CookieSyncManager.createInstance(this);
				}
				cookie.removeAllCookie();
				cookieSyncManager.sync();
			}
		} catch (Exception e) {
			MocaaLog.logError(TAG, "Exception : " + e);
		}
	}

	/**
	 * Called from setupView after initData, so mActivityType already holds the extra value.
	 */
	private WebViewClient createWebViewClient()
	{
		switch (mActivityType)
		{
		case kACTIVITY_TYPE_VIEW:
			return new InAppWebViewClient();
		case kACTIVITY_TYPE_LOGIN:
			return new InAppWebLoginClient();
		case kACTIVITY_TYPE_COUPON:
			return new InAppWebCouponClient();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The null check lets this run even before setupView has found the bar.
	 */
	private void hideProgress()
	{
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The intent must carry extras; the banner id and code are read only in banner mode and
	 * otherwise stay 0 and null.
	 */
	private void initData()
	{
		Bundle value = getIntent().getExtras();

		this.mActivityType		= value.getInt(kKEY_ACTIVITY_TYPE);
		this.mContentUrl		= value.getString(kKEY_URL);
		this.mUseTopFrame		= value.getBoolean(kKEY_USE_TOP_FRAME);
		this.mUseBottomFrame	= value.getBoolean(kKEY_USE_BOTTOM_FRAME);
		this.mUseDoNotOpenAgain	= value.getBoolean(kKEY_USE_DO_NOT_OPEN_AGAIN);
		this.mUseDoNotOpenToday	= value.getBoolean(kKEY_USE_DO_NOT_OPEN_TODAY);
		this.mUseScrollTop		= value.getBoolean(kKEY_USE_USE_SCROLL_TOP);
		this.mAuthHeader		= value.getBoolean(kKEY_AUTH_HEADER);
		this.mIsBanner			= value.getBoolean(kIS_BANNER);
		if (mIsBanner){
			this.mBannerId			= value.getInt(kBANNER_ID);
			this.mBannerCode		= value.getString(kBANNER_CODE);
		}

	}

	private void loadUrl() {
		try {
			// The extra headers go only with this first request. Later navigations through the
			// clients' loadUrl calls do not carry them.
			// 웹뷰를 열기 전에 쿠키 클리어를 해준다. The header is read first: in SSO mode it is the
			// SSO cookie just set for the CS page.
			if (this.mAuthHeader) {
				Map<String, String> headers = MocaaSDK.getWebViewHeader();
				clearCookies();
				mWebView.loadUrl(this.mContentUrl, headers);
			} else {
				clearCookies();
				mWebView.loadUrl(this.mContentUrl);
			}
		} catch (Exception e) {
			// Any failure of the first load ends the activity with kRESULT_CODE_EXCEPTION. If the
			// JSON conversion also fails, the intent is still returned, just without the extra.
			Intent intent = new Intent();

			try {
				intent.putExtra("exception", MocaaUtils.exceptionToJson(e, null).toString());
			} catch (Exception e1) {
				// do nothing.
			}

			this.setResult(kRESULT_CODE_EXCEPTION, intent);

			finish();
		}
	}

	/**
	 * Animates scrollX and scrollY together to 0 over 700 ms; on releases before Honeycomb it
	 * jumps to the top at once.
	 */
	private void moveTopScroll()
	{
		// POST API HONEYCOMB
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator xScroll = ObjectAnimator.ofInt(mWebView, "scrollX", 0);
			ObjectAnimator yScroll = ObjectAnimator.ofInt(mWebView, "scrollY", 0);

			AnimatorSet set = new AnimatorSet();
			set.setDuration(kDURATION_SCROLL_TOP);
			set.playTogether(xScroll, yScroll);
			set.start();
		} else {
			mWebView.scrollTo(0, 0);
		}
	}

	/**
	 * Called by every client after a page finishes or fails, so the button follows the WebView
	 * history. INVISIBLE keeps the button's space in the top bar, so the bar does not shift.
	 */
	private void refreshBackButton() {
		if (!this.mUseTopFrame) return;
		mBtnBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Needs mActivityType and the flags from initData. Its margins decide where the WebView sits.
	 */
	private void setupView()
	{
		mProgressBar = this.findViewById(R.id.proWebLoading);
		mProgressBar.setVisibility(View.GONE);

		mBtnCloseWindow = this.findViewById(R.id.btnCloseWindow);
		// Both close buttons return RESULT_CANCELED, with banner id and code added in banner mode.
		// They then call finish(), which records the checkboxes.
		mBtnCloseWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsBanner) {
					setResult(RESULT_CANCELED);
				} else {
					Intent intent = new Intent();
					intent.putExtra(kBANNER_ID, mBannerId);
					intent.putExtra(kBANNER_CODE, mBannerCode);
					setResult(RESULT_CANCELED, intent);
				}
				finish();
			}
		});

		Button btnCloseBottom = this.findViewById(R.id.btnCloseWindowBottom);
		btnCloseBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsBanner) {
					setResult(RESULT_CANCELED);
				} else {
					Intent intent = new Intent();
					intent.putExtra(kBANNER_ID, mBannerId);
					intent.putExtra(kBANNER_CODE, mBannerCode);
					setResult(RESULT_CANCELED, intent);
				}
				finish();
			}
		});

		final Button btnScrollTop = this.findViewById(R.id.btnScrollTop);
		btnScrollTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTopScroll();
			}
		});

		mBtnBack = this.findViewById(R.id.btnBack);
		// Steps back in the WebView's own history only, and does nothing when there is none.
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});

		this.mDontOpenToday = findViewById(R.id.chkDontOpenToday);
		this.mDontOpenNever = findViewById(R.id.chkDontOpenNaver);
		TextView txtOpenToday = findViewById(R.id.txtDontOpenToday);
		TextView txtOpenNever = findViewById(R.id.txtDontOpenNaver);

		mWebView = this.findViewById(R.id.webContentView);

		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setWebViewClient(createWebViewClient());

		// Coupon falls through to the view case, so only these two modes get a chrome client. In
		// login mode, popups and file input are left to the WebView's defaults.
		switch (this.mActivityType) {
			case kACTIVITY_TYPE_COUPON:
			case InAppBrowserActivity.kACTIVITY_TYPE_VIEW:
				mWebView.setWebChromeClient(new InAppWebChromeClient());
		}

		// Letting scripts open windows and turning on multiple windows is what sends window.open
		// calls to onCreateWindow.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);

		// 프레임 처리
		View topFrameLayout			= findViewById(R.id.layoutTop);
		float marginTopDp			= 0.0F;
		View bottomFrameLayout		= findViewById(R.id.layoutBottom);
		float marginBottomDp		= 0.0F;
		RelativeLayout.LayoutParams layoutParams	= null;

		// A hidden frame gives a 0 dp margin, so the WebView grows into its space.
		if (!this.mUseTopFrame) {
			marginTopDp = 0.0F;
			topFrameLayout.setVisibility(View.GONE);
		} else {
			marginTopDp = kMARGIN_TOP_DP;
		}

		if (!this.mUseBottomFrame) {
			marginBottomDp = 0.0F;
			bottomFrameLayout.setVisibility(View.GONE);
		} else {
			marginBottomDp = kMARGIN_BOTTOM_DP;
			btnScrollTop.setVisibility(View.GONE);	// 프레임을 사용하는 경우엔 스크롤 버튼은 사용하지 않는다.
		}

		// After both checks, the scroll-top button shows only when scroll-top is on and the bottom
		// frame is off.
		if (!this.mUseScrollTop) {
			btnScrollTop.setVisibility(View.GONE);
		}

		// finish() checks these same flags before reading a checkbox, so a hidden box is never
		// recorded.
		if (!this.mUseDoNotOpenAgain) {
			mDontOpenNever.setVisibility(View.GONE);
			txtOpenNever.setVisibility(View.GONE);
		}

		if (!this.mUseDoNotOpenToday) {
			mDontOpenToday.setVisibility(View.GONE);
			txtOpenToday.setVisibility(View.GONE);
		}

		// Setting web view layout params
		layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		layoutParams.setMargins(0, (int) MocaaUtils.dpToPixel(this, marginTopDp), 0, (int) MocaaUtils.dpToPixel(this, marginBottomDp));
	}

	private void showProgress()
	{
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on every exit that calls finish(): the close buttons, session timeout, login success,
	 * deep links and a failed load. It stores the starting URL, not the page being shown.
	 */
	@Override
	public void finish() {
		if(mUseDoNotOpenAgain && mDontOpenNever.isChecked()) {
			  MocaaDoNotOpenNeverList list = MocaaDoNotOpenNeverList.getInstance(this);
		      list.addURL(this.mContentUrl);
		}

		if(mUseDoNotOpenToday && mDontOpenToday.isChecked()) {
			  MocaaDoNotOpenTodayList list = MocaaDoNotOpenTodayList.getInstance(this);
		      list.addURL(this.mContentUrl);
		}
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_SELECT_FILE) {
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					// If there is not data, check if we have a cameraPhotoPath
					if (mCameraPhotoPath != null) {
						results = new Uri[]{ Uri.parse(mCameraPhotoPath) };
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{ Uri.parse(dataString) };
					}
				}
			}
			mFilePathCallback.onReceiveValue(results);
			mFilePathCallback = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wzinappbrowser);
		View rv = getWindow().getDecorView().getRootView();
		rv.setBackgroundColor(android.graphics.Color.WHITE);

		this.initData();
		this.setupView();

		this.loadUrl();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					InAppWebChromeClient client = (InAppWebChromeClient) mWebView.getWebChromeClient();
					client.ImageChooser();
				} else if (mFilePathCallback != null) {
					// Refused: the page's file input is answered with nothing, so it can ask again.
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}
			}
			break;
		}
	}

	/**
	 * Handles windows opened by scripts and the page's file input, in view and coupon modes only.
	 */
	private class InAppWebChromeClient extends WebChromeClient {

		/**
		 * Builds a name of the form JPEG_yyyyMMdd_HHmmss_. createTempFile adds a unique part and
		 * ".jpg" in the public Pictures folder, and throws IOException if the file cannot be made.
		 */
		private File createImageFile() throws IOException {
			// Create an image file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			return File.createTempFile(
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);
		}

		public void ImageChooser()
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				} catch (IOException ex) {
					// Error occurred while creating the File
					MocaaLog.logError(TAG, ex);
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
					// The camera writes the full image to this file, which is why onActivityResult
					// can use mCameraPhotoPath when no data comes back.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				} else {
					takePictureIntent = null;
				}
			}

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");

			// With no camera option the array is empty, so the chooser shows only the content
			// pickers.
			Intent[] intentArray;
			if (takePictureIntent != null) {
				intentArray = new Intent[]{takePictureIntent};
			} else {
				intentArray = new Intent[0];
			}

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
		}

		/**
		 * Adds a new WebView under the calling view and hands it back through the transport
		 * message, so the new window loads there. Its client sends every URL to an outside
		 * ACTION_VIEW app and returns true, so the popup itself never shows a page. In banner
		 * mode, each popup writes a "link" log.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
												boolean userGesture, Message resultMsg) {
			final WebView popupWebView = new WebView(InAppBrowserActivity.this);
			view.addView(popupWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(popupWebView);
			resultMsg.sendToTarget();
			popupWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			});

			if (mIsBanner) {
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
			}

			return true;
		}

		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = filePathCallback;

			if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			) {
				ImageChooser();
			} else {
				requestPermissions(
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.CAMERA},
						REQUEST_PERMISSION_STORAGE);
			}
			return true;
		}

		/**
		 * Left empty because the clients show and hide the progress bar on page start and finish.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
		}
	}

	/**
	 * Catches two URL kinds in coupon mode: a session timeout closes the screen, and a coupon URL
	 * passes its code on. Every other URL is loaded again in the same WebView.
	 */
	private class InAppWebCouponClient extends WebViewClient
	{
		/**
		 * Used only in the debug logs; set to the last URL this client loaded itself.
		 */
		private String preUrl = "";
		private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
		private static final String kCOMPLETE_PREFIX = "wmp://Coupon#";

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);

			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + url);

			String decodedUrl = null;
			try {
				// Decoding makes the prefix checks below ignore percent-encoding, and they compare
				// in lower case; the code handed on keeps its case. If decoding fails, returning
				// false lets the WebView load the URL itself.
				decodedUrl = URLDecoder.decode(url, "utf-8");
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}

			if (decodedUrl.toLowerCase().startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
				finish();
				return true;
			}
			else if (decodedUrl.toLowerCase().startsWith(kCOMPLETE_PREFIX.toLowerCase())) {
				finishWithCode(decodedUrl);
				return true;
			}

			// Loads the URL in the same view and returns true, so the navigation stays here and
			// preUrl records it.
			view.loadUrl(url);
			preUrl = url;

			return true;
		}

		private void finishWithCode(String url)
		{
			String code = url.substring(kCOMPLETE_PREFIX.length());

			HostActivity.raiseCouponListener(code);
		}
	}

	/**
	 * WebView Client
	 */
	private class InAppWebLoginClient extends WebViewClient
	{
		/**
		 * Only logged here; this client never changes it from "".
		 */
		private String preUrl = "";

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
		{
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);			
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);

			super.onPageStarted(view, url, favicon);			
			showProgress();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + url);
			String decodedUrl = null;
            
			// If decoding fails, decodedUrl stays null, isFinishUrl returns false, and the URL is
			// simply loaded.
			try {
				decodedUrl = URLDecoder.decode(url, "utf-8");
			} catch (Exception e) {
			}
			
			if(isFinishUrl(decodedUrl)) {
				finishWithCode(decodedUrl);
				return true;				
			} 
			
			// Returns the code and state and closes; any other URL is loaded in the same view.
			view.loadUrl(url);
			
			return true;
		}
		private void finishWithCode(String url)
		{
			Uri uri = Uri.parse(url);
			// The result carries the "code" and "state" query parameters, each null when absent.
			// For example, "<package>://mocaa?code=X&state=S" returns "X" and "S" with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("code", uri.getQueryParameter("code"));
			intent.putExtra("state", uri.getQueryParameter("state"));

			InAppBrowserActivity.this.setResult(RESULT_OK, intent);
			InAppBrowserActivity.this.finish();
		}
		/**
		 * 마지막 페이지 URL Prefix
		 */
		String finishUrlPrefix()
		{
			return getApplicationContext().getPackageName() + "://mocaa";
		}
		/**
		 * 마지막 페이지 URL 여부를 확인한다. <br/>
		 *
		 * @param url URL 데이터
		 * @return 마지막 페이지 URL 여부
		 */
		boolean isFinishUrl(String url)
		{
			if (url == null) return false;

			String urlPrefix = finishUrlPrefix();
			String urlPrefixUpper = urlPrefix.toUpperCase();

			if (url.startsWith(urlPrefix) || url.startsWith(urlPrefixUpper)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * WebView Client
	 */
	private class InAppWebViewClient extends WebViewClient
	{
		/**
		 * preUrl is only logged, since this client never changes it.
		 */
		private String preUrl = "";
		private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();

			// Logs the banner view once, after the first page finishes.
			if (mIsBanner && !mLoadedBannerUrl) {
				mLoadedBannerUrl = true;
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "view", null);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);

			super.onPageStarted(view, url, favicon);

			showProgress();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + url);

			// The lower-cased decoded text is used only for the timeout check; the checks below
			// test the raw URL.
			String decodedUrl = null;
			try {
				decodedUrl = URLDecoder.decode(url, "utf-8");
				decodedUrl = decodedUrl.toLowerCase();
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}

			if (decodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
				finish();
				return true;
			}

			// 배너에서 바로 딥링크 뜨도록 지원된 경우 처리
			String wmpDeepLinkKey = "wmp://deeplink#";
			if (mIsBanner && url != null && url.startsWith("intent://")) {
				try {
					Intent linkIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					linkIntent.setComponent(null);
					linkIntent.setSelector(null);

					if (InAppBrowserActivity.this.getPackageManager().getLaunchIntentForPackage(linkIntent.getPackage()) != null) {
						startActivity(linkIntent);
					} else {
						final String appPackageName = linkIntent.getPackage();
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + appPackageName));
						startActivity(marketIntent);
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			if (mIsBanner && url != null && url.startsWith("market://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
				} catch (URISyntaxException | ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			// Matched on the raw URL in lower case, so a percent-encoded prefix does not match.
			// The fully decoded URL is sent to the SDK as "deep_link", and the activity then
			// closes.
			if (url != null && url.toLowerCase().startsWith(wmpDeepLinkKey)) {
				try {
					Map<String, Object> args = new HashMap<>();
					args.put("deep_link", URLDecoder.decode(url, "utf-8"));
					MocaaSDK.notifyDeepLink(args);

					// Finish In App Browser Activity
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			// Other URLs get the default answer, which lets the WebView load them itself, unlike
			// the login and coupon clients that call loadUrl.
			return super.shouldOverrideUrlLoading(view, url);
		}
	};
}
