package com.pritarel.app.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** 语音播报：开关保存在本机（默认开启），用系统 TextToSpeech 朗读。 */
object VoiceWatch {
    private const val PREFS = "voice_watch"
    private const val KEY_ENABLED = "enabled"

    private var appContext: Context? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    /** ServiceLocator.init 调用。 */
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs()?.getBoolean(KEY_ENABLED, true) ?: true

    fun setEnabled(enabled: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
        if (!enabled) tts?.stop()
    }

    /** 播放一段示例播报。 */
    fun preview() {
        speak("语音播报已开启，有新订单时将为您播报")
    }

    /** 退出登录：停止并释放引擎，开关恢复默认。 */
    fun reset() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
        pending = null
        prefs()?.edit()?.remove(KEY_ENABLED)?.apply()
    }

    private fun speak(text: String) {
        val ctx = appContext ?: return
        pending = text
        // The engine starts asynchronously; the text waits in pending until onInit reports success.
        if (tts == null) tts = TextToSpeech(ctx) { status ->
            ready = status == TextToSpeech.SUCCESS
            flush()
        }
        flush()
    }

    private fun flush() {
        val engine = tts ?: return
        if (!ready) return
        val text = pending ?: return
        pending = null
        engine.language = Locale.CHINA
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice-watch")
    }
}
