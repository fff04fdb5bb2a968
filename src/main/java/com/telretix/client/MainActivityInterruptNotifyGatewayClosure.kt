/*
 * When a turn id is given, POSTs a JSON interrupt notice for that turn to the gateway with
 * optional bearer auth, ignoring every failure.
 */
package com.telretix.client

import java.net.HttpURLConnection
import java.net.URL

internal class MainActivityInterruptNotifyGatewayClosure(private val cancelledTurn: String?, private val activity: MainActivity, private val token: String) : () -> Unit {
  override fun invoke() {
  if (cancelledTurn != null) {
    try {
      (URL(activity.gateway.substringBeforeLast("/message")+"/interrupt").openConnection() as HttpURLConnection).apply {
        requestMethod="POST";doOutput=true;connectTimeout=3000;readTimeout=3000;setRequestProperty("Content-Type","application/json")
        token.takeIf{it.isNotEmpty()}?.let{setRequestProperty("Authorization","Bearer $it")}
        outputStream.use{it.write("""{"session_id":"${activity.sessionId}","turn_id":"$cancelledTurn","reason":"user_barge_in"}""".toByteArray())}
        // Opening the response stream sends the request, and disconnect still runs if close
        // throws.
        try{inputStream.close()} finally{disconnect()}
      }
    } catch(_:Exception){}
  }
}
}
