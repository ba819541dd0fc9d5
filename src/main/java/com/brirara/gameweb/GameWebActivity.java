/*
 * Shows web pages in a panel laid over the activity's existing content and hides the panel again
 * when asked. onCreate builds the panel once and leaves it hidden. Each LoadUrl overload ends in
 * the four-argument version, which stores the page, title and callback target in fields and then
 * shows the panel on the UI thread. The panel's back button and the hardware back key close it the
 * same way: optionally send a Unity message, hide the panel, clear isShow and load a blank page.
 * OpenUrl hands a link to another app instead.
 */
package com.brirara.gameweb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.unityplugin.MocaaUnityActivity;

public class GameWebActivity extends MocaaUnityActivity {

    public CoordinatorLayout cLayout;
    public LinearLayout lineLayout;
    public WebView webView;
    public String url;
    public String title;
    /**
     * Together with funcname, names the Unity object and method to notify on close; an empty
     * string in either one turns the notification off.
     */
    public String objname;
    public String funcname;
    /**
     * True only while the panel is visible; onKeyDown reads it to decide whether to take the back
     * key.
     */
    public boolean isShow = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        // Inflated with no parent, then narrowed to the WebLayout subtree; the wrapping
        // FrameLayout is what addContentView lays over the current content at full size.
        cLayout = LayoutInflater.from(this).inflate(R.layout.activity_game_web, null)
                .findViewById(R.id.WebLayout);
        frameLayout.addView(cLayout);
        addContentView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        lineLayout = cLayout.findViewById(R.id.WebLinerar);
        webView = lineLayout.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient() );
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // Starts hidden, so nothing shows until LoadUrl is called.
        lineLayout.setVisibility(View.GONE);
    }


    /**
     * Loads with an empty title and no close callback.
     */
    public void LoadUrl(String loadUrl){
        LoadUrl(loadUrl,"");
    }

    public void LoadUrl(String loadUrl,String webtitle){
        LoadUrl(loadUrl,webtitle,"","");
    }

    /**
     * The fields are written on the caller's thread and read later on the UI thread, so a second
     * call before the runnable runs replaces the first call's values.
     */
    public void LoadUrl(String loadUrl,String webtitle,String obj,String func){
        url = loadUrl;
        title = webtitle;
        objname = obj;
        funcname = func;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView titleView = lineLayout.findViewById(R.id.TitleView);
                // The empty branch still sets the text, so a title left over from an earlier page
                // is cleared.
                if(!title.equals("")){
                    titleView.setText(title);
                }else{
                    titleView.setText("");
                }
                Button backbtn = lineLayout.findViewById(R.id.Back_btn);
                // The listener is replaced on every load and reads the fields at click time, so
                // the latest callback target is used.
                backbtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        if(!objname.equals("") && !funcname.equals("")){
                            Log.d("GameWeb","ObjName:"+objname+" FuncName:"+ funcname);
                            UnityPlayer.UnitySendMessage(objname,funcname,"");
                        }
                        lineLayout.setVisibility(View.GONE);
                        isShow = false;
                        // Loading a blank page stops the old page, so it does not keep running
                        // while hidden.
                        webView.loadUrl("about:blank");
                    }
                });
                webView.loadUrl(url);
                lineLayout.setVisibility(View.VISIBLE);
                isShow = true;
            }
        });
    }





    // 按下返回键关闭网页显示
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A repeat count of 0 handles a held key once, and only while the panel is shown; other
        // keys fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && isShow) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("UnityWeb", "相应back键，关闭网页显示");
                    if(!objname.equals("") && !funcname.equals("")){
                        Log.d("GameWeb","ObjName:"+objname+" FuncName:"+ funcname);
                        UnityPlayer.UnitySendMessage(objname,funcname,"");
                    }
                    lineLayout.setVisibility(View.GONE);
                    isShow = false;
                    webView.loadUrl("about:blank");
                }
            });
            // Returns true right away, although the panel is hidden later, on the UI thread.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses ACTION_VIEW, so whichever installed app handles the link's scheme opens it.
     */
    public void OpenUrl(String link){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }




}
