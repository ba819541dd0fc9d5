/*
 * Stand-in for the New Relic Android agent 5.x/6.x network failure kinds
 * (com.newrelic.agent.android.util.NetworkFailure, not served on Maven): only the kinds NewRelicHelper
 * reports through NewRelic.noticeNetworkFailure.
 */
package com.newrelic.agent.android.util;

public enum NetworkFailure {
    Unknown,
    BadURL,
    BadServerResponse
}
