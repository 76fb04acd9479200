package util

import app.webview.AppConfig
import app.webview.BridgeSettings
import app.webview.ServiceStatus

/** Rules for [url] as home and nothing else: pull to refresh and bridge features on, app enabled. */
fun defaultHomeTarget(url: String): AppConfig = AppConfig(
    url,
    null,
    emptySet<String>(),
    emptyList<Any>(),
    emptyList<Any>(),
    emptyList<Any>(),
    emptyList<Any>(),
    emptyList<Any>(),
    emptySet<String>(),
    emptySet<String>(),
    emptyMap<String, String>(),
    emptyList<Any>(),
    true,
    BridgeSettings(true, true, true, true),
    ServiceStatus(true, false, "", "", false, "", "", "", "", emptyList<String>()),
    emptyList<String>(),
)
