/*
 * In debug builds, prefixed WebView console lines go to logcat as scroll metrics and are marked
 * handled; all others return false.
 */
package com.telretix.client

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ScrollMetricsChromeClient internal constructor() : WebChromeClient() {
  override fun onConsoleMessage(message: ConsoleMessage): Boolean {
      if (BuildConfig.DEBUG) {
        if (message.message().startsWith("TELRETIX_SCROLL_METRICS=")) {
          // Only the text after the first "=" is logged.
          Log.i("TelretixScrollMetrics", message.message().substringAfter("="))
          return true
        }
      }
      return false
    }
}
