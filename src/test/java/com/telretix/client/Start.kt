package com.telretix.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts MainActivity in Robolectric against -Dgateway and plays -Dsteps, split at "|": token=T types the
 * token, contours opens the contour list, contour=N picks its N-th item, voice=TEXT is what the recogniser
 * hears, barge=TEXT sends TEXT and presses record during its turn, pause=S waits S seconds, anything else is
 * typed and sent. It prints the status after each step and the conversation at the end.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("gateway", System.getProperty("gateway"))).setup().get()
        val shadow = shadowOf(activity)
        fun view(id: Int) = activity.findViewById<TextView>(id)!!
        for (step in System.getProperty("steps", "").split("|").filter { it.isNotEmpty() }) {
            val value = step.substringAfter("=")
            when (step.substringBefore("=")) {
                "token" -> view(R.id.device_token_input).text = value
                "contours" -> view(R.id.contour_button).performClick()
                "contour" -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(value.toInt())
                "pause" -> Thread.sleep(value.toLong() * 1000)
                "voice" -> {
                    activity.recordButton.performClick()
                    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(value)))
                }
                else -> {
                    view(R.id.message_input).text = value
                    view(R.id.send_message).performClick()
                    if (step.startsWith("barge=")) activity.recordButton.performClick()
                }
            }
            repeat(100) { if (activity.waitingForReply) Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            println("> $step: ${view(R.id.message_status).text}; token field shown: ${view(R.id.device_token_input).isShown}; ${view(R.id.contour_button).text}")
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("contour list: " + shadowOf(it).items.joinToString()) }
        }
        val conversation = shadowOf(activity.logView).lastLoadDataWithBaseURL.data.substringAfter("<body>").substringBefore("<script>")
        println(conversation.replace("</div>", "\n").replace(Regex("<[^>]*>"), "").trim())
    }
}
