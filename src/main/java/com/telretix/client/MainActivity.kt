package com.telretix.client

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class MainActivity : Activity() {
    class HttpStatusException(val code: Int) : Exception("HTTP $code")

    lateinit var gateway: String
    val sessionId = UUID.randomUUID().toString()
    val appVersion = BuildConfig.VERSION_NAME
    val turnGeneration = AtomicLong()
    @Volatile var activeConnection: HttpURLConnection? = null
    @Volatile var destroyed = false
    var requestStartedAt = 0L
    @Volatile var waitingForReply = false
    var activeTurnId: String? = null
    var allowedTargets: List<String> = emptyList()
        set(value) {
            field = value
            prefs.edit().putString("allowed_targets", value.joinToString("\n")).apply()
            showContour()
        }
    lateinit var logView: WebView
    lateinit var recordButton: Button
    lateinit var manualToggle: ImageButton

    private val prefs by lazy { getSharedPreferences("telretix", MODE_PRIVATE) }
    private val history = mutableListOf<Pair<String, String>>()
    private val conversation = StringBuilder()
    private lateinit var page: String
    private var draft = ""
    private var chosenTarget = ""
    private var updateDownloadId = -1L
    private lateinit var tts: TextToSpeech
    private lateinit var tokenInput: EditText
    private lateinit var contourButton: Button
    private lateinit var statusView: TextView
    private lateinit var messageInput: EditText

    private val downloadUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != updateDownloadId) return
            val uri = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).getUriForDownloadedFile(id) ?: return
            logView.post(MainActivityDownloadUpdateReceiverOnReceiveClosure(this@MainActivity, uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gateway = intent.getStringExtra("gateway") ?: "https://gateway.example/message"
        tts = TextToSpeech(this) {}
        page = assets.open("conversation.html").bufferedReader().use { it.readText() }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        tokenInput = EditText(this).apply {
            id = R.id.device_token_input
            hint = "Токен устройства"
            setText(prefs.getString("token", ""))
            if (prefs.getBoolean("token_verified", false)) visibility = View.GONE
        }
        contourButton = Button(this).apply { id = R.id.contour_button; setOnClickListener { chooseContour() } }
        val updateButton = Button(this).apply { id = R.id.update_app; text = "Обновить"; setOnClickListener { downloadUpdate() } }
        statusView = TextView(this).apply { id = R.id.message_status }
        logView = WebView(this).apply {
            id = R.id.conversation
            settings.javaScriptEnabled = true
            webChromeClient = ScrollMetricsChromeClient()
        }
        messageInput = EditText(this).apply { id = R.id.message_input; hint = "Сообщение" }
        val sendButton = Button(this).apply {
            id = R.id.send_message
            text = "Отправить"
            setOnClickListener { sendTurn(messageInput.text.toString(), "text") }
        }
        val manualRow = LinearLayout(this).apply {
            visibility = View.GONE
            addView(messageInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(sendButton)
        }
        recordButton = Button(this).apply { id = R.id.record_message; setOnClickListener { record() } }
        resetRecordButton()
        manualToggle = ImageButton(this).apply {
            id = R.id.manual_input_toggle
            setImageResource(R.drawable.ic_keyboard)
            setOnClickListener { manualRow.visibility = if (manualRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }
        val recordDock = FrameLayout(this).apply {
            addView(recordButton, FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER))
            addView(manualToggle, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END))
        }
        for (view in listOf(tokenInput, contourButton, updateButton, statusView)) root.addView(view)
        root.addView(logView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(manualRow)
        root.addView(recordDock)
        val resizeControls = MainActivityOnCreateResizeControlsClosure(recordDock, root, this)
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resizeControls() }
        setContentView(root)

        allowedTargets = prefs.getString("allowed_targets", "")!!.split("\n").filter { it.isNotBlank() }
        showConversation()
        registerReceiver(downloadUpdateReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
        if (tokenInput.text.isNotBlank()) refreshAllowedTargets()
    }

    override fun onDestroy() {
        destroyed = true
        turnGeneration.incrementAndGet()
        thread(block = MainActivityOnDestroyClosure(activeConnection))
        unregisterReceiver(downloadUpdateReceiver)
        tts.shutdown()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != SPEECH_REQUEST || resultCode != RESULT_OK) return
        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { sendTurn(it, "voice") }
    }

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun currentTargetForSend() = chosenTarget.takeIf { it in allowedTargets } ?: ""

    fun contextJson() = history.toList().joinToString(",", "[", "]", transform = MainActivityContextJsonClosure)

    fun showStatus(text: String, busy: Boolean) {
        statusView.text = text
        if (logView.settings.javaScriptEnabled) {
            logView.evaluateJavascript("window.TelretixConversation?.processing($busy);", null)
        }
    }

    fun markTokenVerified() {
        tokenInput.visibility = View.GONE
        if (prefs.getBoolean("token_verified", false)) return
        prefs.edit().putBoolean("token_verified", true).apply()
        refreshAllowedTargets()
    }

    fun showTokenAgain() {
        prefs.edit().putBoolean("token_verified", false).apply()
        tokenInput.visibility = View.VISIBLE
        tokenInput.requestFocus()
    }

    fun appendReplyHtml(html: String) {
        appendFragment(html, false)
        history += "user" to draft
        history += "assistant" to Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        draft = ""
    }

    fun appendReplyText(text: String) = appendReplyHtml(TextUtils.htmlEncode(text))

    fun appendFragment(html: String, fromUser: Boolean) {
        conversation.append("<div class=\"").append(if (fromUser) "user" else "reply").append("\">").append(html).append("</div>")
        showConversation()
    }

    fun appendLog(text: String) = appendFragment("<div class=\"log\">${TextUtils.htmlEncode(text)}</div>", false)

    fun speakReply(text: String) {
        resetRecordButton()
        statusView.text = "Ответ получен"
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply")
    }

    fun restoreFailedDraft() {
        messageInput.setText(draft)
        messageInput.setSelection(draft.length)
    }

    fun resetRecordButton() {
        recordButton.text = "Говорить"
    }

    fun verifyAndInstall(uri: Uri) {
        try {
            val apk = File(cacheDir, "update.apk")
            contentResolver.openInputStream(uri)!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
            val info = packageManager.getPackageArchiveInfo(apk.path, 0)
            if (info != null && info.packageName == BuildConfig.APPLICATION_ID && info.longVersionCode > BuildConfig.VERSION_CODE) {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                return
            }
        } catch (_: Exception) {
        }
        showStatus("Обновление не прошло проверку", false)
    }

    private fun token() = tokenInput.text.toString().trim()

    private fun endpoint(path: String) = gateway.substringBeforeLast("/message") + path

    private fun showConversation() {
        logView.loadDataWithBaseURL("file:///android_asset/", page.replace("<!--conversation-->", conversation.toString()), "text/html", "utf-8", null)
    }

    private fun sendTurn(text: String, inputMode: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val generation = turnGeneration.incrementAndGet()
        val messageId = UUID.randomUUID().toString()
        activeTurnId = messageId
        waitingForReply = true
        requestStartedAt = SystemClock.elapsedRealtime()
        draft = clean
        messageInput.setText("")
        recordButton.text = "Жду ответ…"
        appendFragment(TextUtils.htmlEncode(clean), true)
        val token = token()
        prefs.edit().putString("token", token).apply()
        thread(block = SendMessageAction(generation, this, messageId, clean, inputMode, token))
    }

    private fun record() {
        if (waitingForReply) interrupt()
        try {
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU"), SPEECH_REQUEST)
        } catch (_: ActivityNotFoundException) {
            showStatus("Распознавание речи недоступно", false)
        }
    }

    private fun interrupt() {
        val cancelledTurn = activeTurnId
        activeTurnId = null
        waitingForReply = false
        turnGeneration.incrementAndGet()
        tts.stop()
        val connection = activeConnection
        val token = token()
        thread {
            MainActivityInterruptClosure(connection)()
            MainActivityInterruptNotifyGatewayClosure(cancelledTurn, this, token)()
        }
        resetRecordButton()
        showStatus("Ответ прерван", false)
    }

    private fun refreshAllowedTargets() {
        thread(block = RefreshAllowedTargetsAction(endpoint("/targets"), token(), this))
    }

    private fun showContour() {
        contourButton.text = "Контур: " + currentTargetForSend().ifEmpty { "—" }
    }

    private fun chooseContour() {
        val targets = allowedTargets
        AlertDialog.Builder(this).setTitle("Контур")
            .setSingleChoiceItems(targets.toTypedArray(), targets.indexOf(chosenTarget)) { dialog, which ->
                chosenTarget = targets[which]
                showContour()
                dialog.dismiss()
            }.show()
    }

    private fun downloadUpdate() {
        updateDownloadId = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
            .enqueue(DownloadManager.Request(Uri.parse(endpoint("/update.apk"))).setTitle("Telretix"))
        showStatus("Загружаю обновление…", false)
    }

    private companion object {
        const val SPEECH_REQUEST = 1
    }
}
