/*
 * Stand-in for the New Relic Android agent 5.x/6.x (com.newrelic.agent.android.NewRelic, not served on
 * Maven; 5.9+ for setUserId): keeps in memory what the app hands the agent and logs it with
 * android.util.Log -- enabled features, the application token and default-interactions setting it was
 * started with, the user id, HTTP transactions and network failures. Nothing is sent anywhere; no
 * bytecode instrumentation is needed.
 * For tests: getApplicationToken(), isDefaultInteractions(), getEnabledFeatures(),
 * getUserId(), getHttpTransactions(), getNetworkFailures(), reset().
 */
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

import com.newrelic.agent.android.util.NetworkFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class NewRelic {
    static final String TAG = "com.newrelic.android";

    /** One network request handed to the agent: an HTTP transaction (failure null) or a failure. */
    public static final class Request {
        public final String url;
        public final String httpMethod;
        /** HTTP status of a transaction; 0 for a network failure. */
        public final int statusCode;
        public final long startTimeMs;
        public final long endTimeMs;
        public final long bytesSent;
        public final long bytesReceived;
        /** Kind of failure; null for a transaction. */
        public final NetworkFailure failure;

        Request(String url, String httpMethod, int statusCode, long startTimeMs, long endTimeMs,
                long bytesSent, long bytesReceived, NetworkFailure failure) {
            this.url = url;
            this.httpMethod = httpMethod;
            this.statusCode = statusCode;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.failure = failure;
        }

        @Override
        public String toString() {
            return httpMethod + " " + url + " -> " + (failure != null ? failure.name() : String.valueOf(statusCode))
                    + " [" + startTimeMs + ".." + endTimeMs + ", sent " + bytesSent + ", received " + bytesReceived + "]";
        }
    }

    private static final EnumSet<FeatureFlag> enabledFeatures = EnumSet.noneOf(FeatureFlag.class);
    private static boolean started;
    private static String startedToken;
    private static boolean startedDefaultInteractions;
    private static String userId;
    private static final List<Request> httpTransactions = new ArrayList<>();
    private static final List<Request> networkFailures = new ArrayList<>();

    private final String applicationToken;
    private boolean defaultInteractions = true;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withDefaultInteractions(boolean enabled) {
        this.defaultInteractions = enabled;
        return this;
    }

    public void start(Context context) {
        synchronized (NewRelic.class) {
            if (started) {
                Log.w(TAG, "NewRelic was already started (token=" + startedToken + "), started again");
            }
            started = true;
            startedToken = applicationToken;
            startedDefaultInteractions = defaultInteractions;
        }
        Log.i(TAG, "NewRelic started: token=" + applicationToken + ", defaultInteractions=" + defaultInteractions
                + ", features=" + getEnabledFeatures());
        if (applicationToken == null || applicationToken.length() == 0) {
            Log.w(TAG, "NewRelic started with an empty application token");
        }
    }

    public static void enableFeature(FeatureFlag featureFlag) {
        synchronized (NewRelic.class) {
            enabledFeatures.add(featureFlag);
        }
        Log.i(TAG, "NewRelic feature enabled: " + featureFlag);
    }

    public static boolean setUserId(String userId) {
        synchronized (NewRelic.class) {
            NewRelic.userId = userId;
        }
        Log.i(TAG, "NewRelic userId: " + userId);
        return true;
    }

    public static void noticeHttpTransaction(String url, String httpMethod, int statusCode, long startTimeMs,
                                             long endTimeMs, long bytesSent, long bytesReceived) {
        Request r = new Request(url, httpMethod, statusCode, startTimeMs, endTimeMs, bytesSent, bytesReceived, null);
        synchronized (NewRelic.class) {
            httpTransactions.add(r);
        }
        Log.i(TAG, "NewRelic http transaction: " + r);
    }

    public static void noticeNetworkFailure(String url, String httpMethod, long startTime, long endTime,
                                            NetworkFailure failure) {
        Request r = new Request(url, httpMethod, 0, startTime, endTime, 0L, 0L, failure);
        synchronized (NewRelic.class) {
            networkFailures.add(r);
        }
        Log.i(TAG, "NewRelic network failure: " + r);
    }

    /** Token the agent was started with (as given, may be null), or null before start. */
    public static synchronized String getApplicationToken() {
        return startedToken;
    }

    /** withDefaultInteractions(...) value the agent was started with. */
    public static synchronized boolean isDefaultInteractions() {
        return startedDefaultInteractions;
    }

    public static synchronized Set<FeatureFlag> getEnabledFeatures() {
        return Collections.unmodifiableSet(EnumSet.copyOf(enabledFeatures));
    }

    /** Last id given to setUserId, or null. */
    public static synchronized String getUserId() {
        return userId;
    }

    /** noticeHttpTransaction calls, oldest first. */
    public static synchronized List<Request> getHttpTransactions() {
        return new ArrayList<>(httpTransactions);
    }

    /** noticeNetworkFailure calls, oldest first. */
    public static synchronized List<Request> getNetworkFailures() {
        return new ArrayList<>(networkFailures);
    }

    /** For tests: forgets everything. */
    public static synchronized void reset() {
        enabledFeatures.clear();
        started = false;
        startedToken = null;
        startedDefaultInteractions = false;
        userId = null;
        httpTransactions.clear();
        networkFailures.clear();
    }
}
