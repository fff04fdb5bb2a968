/*
 * During teardown, disconnects the held connection and skips a null one.
 */
package com.telretix.client

import java.net.HttpURLConnection

internal class MainActivityOnDestroyClosure(private val connection: HttpURLConnection?) : () -> Unit {
  override fun invoke() {
  connection?.disconnect()
}
}
