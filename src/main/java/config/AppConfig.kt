/*
 * Holds the settings that SdkInitializer copies into AkCore at startup, and accountProvider may be
 * null.
 */
package config

import account.AccountProvider

class AppConfig(
    val baseHost: String,
    val appId: String,
    val appVersion: String,
    val prefix: String,
    val debugMode: Boolean,
    val loginPage: String,
    val accountProvider:AccountProvider?,
)
