/*
 * Stand-in for the New Relic Android agent 5.x/6.x feature flags (com.newrelic.agent.android.FeatureFlag,
 * not served on Maven): only the flag NewRelicHelper turns on. NewRelic.enableFeature keeps the set.
 */
package com.newrelic.agent.android;

public enum FeatureFlag {
    NetworkRequests
}
