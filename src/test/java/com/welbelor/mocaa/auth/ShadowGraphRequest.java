/*
 * Replaces GraphRequest.createConnection under Robolectric. It opens the URL with the plain
 * URL.openConnection and sets the same User-Agent and Accept-Language headers. Chunked streaming
 * is never switched on, so a Graph GET can be read back on the JVM.
 */
package com.welbelor.mocaa.auth;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The Facebook SDK opens its Graph connections in chunked streaming mode. Android's HttpURLConnection
 * sends a GET without a body all the same; the JVM's refuses to read a GET in that mode (it asks for an
 * output stream first), so every Graph GET failed. This opens the connection as the SDK does, without
 * that mode. Named in robolectric.properties, so every test class keeps the one sandbox (and the one
 * stand-in server) of the test JVM.
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // The URL's own protocol handler chooses the connection class, and nothing here sets a
        // streaming mode on it.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The SDK version is appended so the header reads as the SDK's own, and Accept-Language
        // follows the JVM's default locale.
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
