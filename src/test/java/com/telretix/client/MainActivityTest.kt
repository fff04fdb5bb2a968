package com.telretix.client

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.webkit.ConsoleMessage
import android.widget.*
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    @Volatile private var messageReply: (JSONObject) -> Pair<Int, String> = { 200 to """{"display_text":"re ${it.getString("text")}"}""" }
    @Volatile private var targetsReply = 200 to """{"targets":["alpha"," ","beta"]}"""
    private val hold = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
            requests += path to body.put("auth", exchange.requestHeaders.getFirst("Authorization"))
            if (body.optString("text") == "slow") hold.await()
            val (code, text) = if (path == "/message") messageReply(body) else if (path == "/targets") targetsReply else 200 to "{}"
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        hold.countDown()
        server.stop(0)
    }

    private fun launch(gateway: String? = "$base/message") =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("gateway", gateway)).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) { idle(); if (condition()) return; Thread.sleep(10) }
        fail("condition not reached")
    }

    private fun bodies(path: String) = requests.filter { it.first == path }.map { it.second }

    private fun MainActivity.page() = shadowOf(logView).lastLoadDataWithBaseURL.data

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.isShown

    private fun MainActivity.send(text: String, finish: Boolean = true) {
        findViewById<TextView>(R.id.message_input)!!.text = text
        findViewById<View>(R.id.send_message)!!.performClick()
        if (finish) waitUntil { !waitingForReply }
    }

    @Test
    fun startShowsTheScreenAgainstTheGatewayExtra() {
        val activity = launch().get()
        for (id in listOf(R.id.device_token_input, R.id.contour_button, R.id.update_app, R.id.message_status, R.id.conversation, R.id.record_message)) {
            assertTrue(activity.shown(id))
        }
        assertFalse(activity.shown(R.id.send_message))
        activity.manualToggle.performClick()
        assertTrue(activity.shown(R.id.message_input) && activity.shown(R.id.send_message))
        val dock = activity.recordButton.parent as FrameLayout
        assertEquals(dock.paddingTop + activity.recordButton.layoutParams.height + dock.paddingBottom, dock.minimumHeight)
        val other = launch(null).get()
        assertEquals("https://gateway.example/message", other.gateway)
        assertNotEquals(activity.sessionId, other.sessionId)
    }

    @Test
    fun conversationPageLogsScrollMetricsInDebugBuilds() {
        val activity = launch().get()
        assertTrue(activity.page().contains("'TELRETIX_SCROLL_METRICS='"))
        val chrome = shadowOf(activity.logView).webChromeClient
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("TELRETIX_SCROLL_METRICS={\"top\":5}", "", 1, ConsoleMessage.MessageLevel.LOG)))
        assertFalse(chrome.onConsoleMessage(ConsoleMessage("other", "", 1, ConsoleMessage.MessageLevel.LOG)))
        assertEquals(listOf("{\"top\":5}"), ShadowLog.getLogsForTag("TelretixScrollMetrics").map { it.msg })
    }

    @Test
    fun destroyEndsTheTurnAndReleasesTheActivity() {
        val controller = launch()
        val activity = controller.get()
        activity.send("slow", finish = false)
        waitUntil { bodies("/message").isNotEmpty() }
        controller.destroy()
        assertTrue(activity.destroyed)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
        assertTrue(shadowOf(activity.application).getReceiversForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty())
        waitUntil { activity.activeConnection == null }
        assertFalse(activity.page().contains("re slow"))
    }

    @Test
    fun typedTurnsShowTheReplyAndCarryTheHistory() {
        messageReply = {
            if (it.getString("text") == "two") 200 to """{"display_html":"<b>2</b>","speech_text":"два"}"""
            else 200 to """{"display_text":"one <1>","total_tokens":7}"""
        }
        val activity = launch().get()
        activity.findViewById<TextView>(R.id.device_token_input)!!.text = "secret"
        activity.send("   ", finish = false)
        activity.send("first")
        assertTrue(activity.page().contains("first") && activity.page().contains("one &lt;1&gt;") && activity.page().contains("Токены: 7"))
        assertFalse(activity.shown(R.id.device_token_input))
        activity.send("two")
        assertTrue(activity.page().contains("<b>2</b>") && activity.page().contains("Токены: —"))
        assertEquals("два", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        val (first, second) = bodies("/message")
        assertEquals("first ${activity.sessionId} Bearer secret", first.getString("text") + " " + first.getString("session_id") + " " + first.getString("auth"))
        assertEquals("""{"input_mode":"text","context":[]}""", first.getJSONObject("metadata").toString())
        assertEquals("""[{"role":"user","content":"first"},{"role":"assistant","content":"one <1>"}]""",
            second.getJSONObject("metadata").getJSONArray("context").toString())
        waitUntil { activity.allowedTargets == listOf("alpha", "beta") }
    }

    @Test
    fun failedTurnsRestoreTheDraftAndSayWhy() {
        val activity = launch().get()
        activity.send("ok")
        for ((code, reason) in listOf(403 to "Нет доступа к выбранному контуру", 500 to "Ошибка Gateway: HTTP 500", 401 to "Токен не подтверждён")) {
            messageReply = { code to "{}" }
            activity.send("draft $code")
            assertTrue((activity.text(R.id.message_input) + " " + activity.text(R.id.message_status)).startsWith("draft $code $reason"))
            assertEquals(code == 401, activity.shown(R.id.device_token_input))
        }
        val offline = launch("http://127.0.0.1:1/message").get()
        offline.send("offline")
        assertEquals("offline Ошибка Gateway", offline.text(R.id.message_input) + " " + offline.text(R.id.message_status))
    }

    @Test
    fun recognisedSpeechIsSentAsAVoiceTurn() {
        val activity = launch().get()
        val idle = activity.recordButton.text
        activity.recordButton.performClick()
        val recogniser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("ru-RU", recogniser.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(activity).receiveResult(recogniser, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("said", "sad")))
        assertNotEquals(idle, activity.recordButton.text)
        waitUntil { !activity.waitingForReply }
        assertEquals(idle, activity.recordButton.text)
        assertEquals("voice", bodies("/message").single().getJSONObject("metadata").getString("input_mode"))
        assertTrue(activity.page().contains("re said"))
    }

    @Test
    fun bargeInCancelsTheTurnAndDropsItsReply() {
        val activity = launch().get()
        activity.send("slow", finish = false)
        val turn = activity.activeTurnId
        waitUntil { bodies("/message").isNotEmpty() }
        activity.recordButton.performClick()
        waitUntil { bodies("/interrupt").isNotEmpty() }
        hold.countDown()
        assertEquals("${activity.sessionId} $turn", bodies("/interrupt").single().let { it.getString("session_id") + " " + it.getString("turn_id") })
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        Thread.sleep(300)
        idle()
        assertFalse(activity.waitingForReply || activity.page().contains("re slow"))
    }

    @Test
    fun contoursAreRefreshedKeptAndSentOnlyWhileAllowed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("telretix", 0).edit()
            .putString("token", "secret").putBoolean("token_verified", true).commit()
        val activity = launch().get()
        waitUntil { activity.allowedTargets == listOf("alpha", "beta") }
        for (reply in listOf(500 to """{"targets":["gamma"]}""", 200 to """{"targets":[" "]}""", 200 to "{}")) {
            targetsReply = reply
            RefreshAllowedTargetsAction("$base/targets", "secret", activity)()
            idle()
            assertEquals(listOf("alpha", "beta"), activity.allowedTargets)
        }
        assertEquals(listOf("alpha", "beta"), launch().get().allowedTargets)
        activity.findViewById<View>(R.id.contour_button)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Контур: beta", activity.text(R.id.contour_button))
        activity.send("in")
        activity.allowedTargets = listOf("alpha")
        activity.send("out")
        assertEquals(listOf("beta", ""), bodies("/message").map { it.getJSONObject("metadata").optString("target") })
    }

    @Test
    fun updateInstallsOnlyANewerApkOfOurs() {
        val activity = launch().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val manifest = File(activity.cacheDir, "AndroidManifest.xml")
        for ((pkg, version) in listOf("com.telretix.client" to 24, "com.telretix.client" to 23, "com.other.app" to 99)) {
            activity.findViewById<View>(R.id.update_app)!!.performClick()
            val id = downloads.requestCount - 1L
            val request = shadowOf(downloads.getRequest(id))
            assertEquals("$base/update.apk", request.uri.toString())
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
            manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$version"/>""")
            ProcessBuilder("aapt", "package", "-f", "-M", "$manifest", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$manifest.apk")
                .inheritIO().start().waitFor()
            shadowOf(activity.contentResolver).registerInputStream(Uri.parse("content://downloads/all_downloads/$id"), File("$manifest.apk").inputStream())
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
            val installer = shadowOf(activity).nextStartedActivity
            assertEquals(version == 24, installer?.type == "application/vnd.android.package-archive" && installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        assertEquals("Обновление не прошло проверку", activity.text(R.id.message_status))
    }
}
