/*
 * Posts one user message as JSON to the activity's gateway and appends the reply, elapsed time and
 * token count to the log view, then speaks it. A generation number captured at construction is
 * compared with activity.turnGeneration before sending, after publishing the connection and inside
 * every UI-thread callback, so a superseded turn neither sends nor touches the UI. The connection
 * is published as activity.activeConnection under the activity's lock and cleared in finally only
 * while it is still this one. Each failure kind restores the draft and record button and sets its
 * own status and log text.
 */
package com.telretix.client

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import org.json.JSONObject

internal class SendMessageAction(
    private val generation: Long,
    private val activity: MainActivity,
    private val messageId: String,
    private val clean: String,
    private val inputMode: String,
    private val suppliedToken: String,
) : () -> Unit {
    override fun invoke() {
        var connection: HttpURLConnection? = null
        try {
            // Returns before any network work if a newer turn has already begun.
            if (generation != activity.turnGeneration.get()) return
            val target = activity.currentTargetForSend()
            // An empty target omits the "target" key altogether.
            val targetJson = if (target.isNotEmpty()) ",\"target\":\"$target\"" else ""
            // The text is escaped with JSONObject.quote, and contextJson() is embedded unquoted as
            // a nested JSON value.
            val body = """{"session_id":"${activity.sessionId}","message_id":"$messageId","text":${JSONObject.quote(clean)},"language":"ru-RU","client":{"platform":"android","app_version":"${activity.appVersion}"},"metadata":{"input_mode":"$inputMode","context":${activity.contextJson()}$targetJson}}"""
            connection = URL(activity.gateway).openConnection() as HttpURLConnection
            // The connection is published only for the current generation; the check after the
            // lock covers a turn change that lands just before it.
            synchronized(activity) {
                if (generation == activity.turnGeneration.get()) activity.activeConnection = connection
            }
            if (generation != activity.turnGeneration.get()) return
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                // A six-minute read timeout allows long processing; expiry ends in the
                // SocketTimeoutException branch.
                readTimeout = 360_000
                setRequestProperty("Content-Type", "application/json")
                if (suppliedToken.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer $suppliedToken")
                }
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The status appears once the body is written, before waiting for the response code.
            activity.runOnUiThread {
                if (!activity.destroyed && generation == activity.turnGeneration.get()) {
                    activity.showStatus("Обрабатываю…", true)
                }
            }

            val code = connection.responseCode
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            connection.disconnect()
            // A non-2xx code is turned into HttpStatusException so its catch can pick a message by
            // code.
            if (code !in 200..299) throw MainActivity.HttpStatusException(code)

            val json = JSONObject(response)
            // The reply falls back from display_text to text to the raw body, and speech falls
            // back to the reply; {"text":"Hi"} gives "Hi" for both.
            val reply = json.optString("display_text", json.optString("text", response))
            val speech = json.optString("speech_text", reply)
            val displayHtml = json.optString("display_html", "")
            // Measured from activity.requestStartedAt and clamped so it is never negative.
            val elapsedMs = (SystemClock.elapsedRealtime() - activity.requestStartedAt).coerceAtLeast(0L)
            // total_tokens wins over tokens_used; with neither, -1 is shown as a dash.
            val tokens = json.optInt("total_tokens", json.optInt("tokens_used", -1))
            val tokensLabel = if (tokens >= 0) tokens.toString() else "—"
            // Locale.US keeps a dot separator, so 12300 ms becomes "12.3".
            val elapsedSeconds = String.format(Locale.US, "%.1f", elapsedMs / 1000.0)
            val metricsHtml = "<div class=\"reply-meta\">Время обработки: $elapsedSeconds с · Токены: $tokensLabel</div>"

            activity.runOnUiThread {
                // Drops the reply if the activity was destroyed or a newer turn started while
                // waiting.
                if (activity.destroyed || generation != activity.turnGeneration.get()) return@runOnUiThread
                activity.waitingForReply = false
                activity.activeTurnId = null
                // The page's processing indicator is switched off only when JavaScript is enabled
                // in the view.
                if (activity.logView.settings.javaScriptEnabled) {
                    activity.logView.evaluateJavascript("window.TelretixConversation?.processing(false);", null)
                }
                activity.markTokenVerified()
                // Server HTML takes precedence; otherwise the plain reply text is appended.
                if (displayHtml.isNotEmpty()) {
                    activity.appendReplyHtml(displayHtml)
                } else {
                    activity.appendReplyText(reply)
                }
                activity.appendFragment(metricsHtml, false)
                activity.speakReply(speech)
            }
        } catch (_: SocketTimeoutException) {
            // These catches come before the generic Exception one because the first matching catch
            // wins.
            activity.runOnUiThread {
                if (!activity.destroyed && generation == activity.turnGeneration.get()) {
                    activity.waitingForReply = false
                    activity.restoreFailedDraft()
                    activity.resetRecordButton()
                    activity.showStatus("Долгий запрос: сервер не ответил вовремя", false)
                    activity.appendLog("Таймаут ожидания ответа. Повторите запрос.\n")
                }
            }
        } catch (_: UnknownHostException) {
            activity.runOnUiThread {
                if (!activity.destroyed && generation == activity.turnGeneration.get()) {
                    activity.waitingForReply = false
                    activity.restoreFailedDraft()
                    activity.resetRecordButton()
                    activity.showStatus("Нет связи с Gateway: не найден адрес сервера", false)
                    activity.appendLog("DNS не смог определить gateway.example.\n")
                }
            }
        } catch (error: MainActivity.HttpStatusException) {
            activity.runOnUiThread {
                if (!activity.destroyed && generation == activity.turnGeneration.get()) {
                    activity.waitingForReply = false
                    activity.restoreFailedDraft()
                    activity.resetRecordButton()
                    val message = when (error.code) {
                        401 -> {
                            // A 401 also reopens token entry besides showing its status.
                            activity.showTokenAgain()
                            "Токен не подтверждён — введите его снова"
                        }
                        403 -> "Нет доступа к выбранному контуру — проверьте ключ и контур"
                        else -> "Ошибка Gateway: HTTP ${error.code}"
                    }
                    activity.showStatus(message, false)
                    activity.appendLog("Gateway вернул HTTP ${error.code}.\n")
                }
            }
        } catch (error: Exception) {
            activity.runOnUiThread {
                if (!activity.destroyed && generation == activity.turnGeneration.get()) {
                    activity.waitingForReply = false
                    activity.restoreFailedDraft()
                    activity.resetRecordButton()
                    activity.showStatus("Ошибка Gateway", false)
                    activity.appendLog("Ошибка: ${error.message}\n")
                }
            }
        } finally {
            // The finally block runs after early returns too, and the identity check leaves a
            // newer turn's connection registered.
            connection?.disconnect()
            synchronized(activity) {
                if (activity.activeConnection === connection) activity.activeConnection = null
            }
        }
    }
}
