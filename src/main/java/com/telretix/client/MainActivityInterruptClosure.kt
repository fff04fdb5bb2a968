/*
 * Cancels a request by disconnecting its connection, if there is one.
 */
package com.telretix.client

import java.net.HttpURLConnection

internal class MainActivityInterruptClosure(private val connection: HttpURLConnection?) : () -> Unit {
  override fun invoke() {
  connection?.disconnect()
}
}
