package com.telretix.client

import android.net.Uri

internal class MainActivityDownloadUpdateReceiverOnReceiveClosure(private val activity: MainActivity, private val uri: Uri) : () -> Unit {
  override fun invoke() {
  activity.verifyAndInstall(uri)
}
}
