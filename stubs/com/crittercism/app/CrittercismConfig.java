/*
 * Stand-in for the Crittercism (Apteligent) Android agent 5.x config (com.crittercism.app.CrittercismConfig,
 * not served on Maven): ApteligentHelper only creates it with its defaults and passes it to
 * Crittercism.initialize, which keeps it.
 */
package com.crittercism.app;

public class CrittercismConfig {

    public CrittercismConfig() {
    }

    @Override
    public String toString() {
        return "CrittercismConfig{defaults}";
    }
}
