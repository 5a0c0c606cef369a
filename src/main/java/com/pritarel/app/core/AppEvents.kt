/*
 * Broadcasts app-wide toast texts and unauthorized signals through hot shared flows, and holds the
 * shared JSON settings and the exception for non-2xx responses. Senders call the non-suspending
 * helpers from any thread. Neither flow replays, so a collector only sees events emitted while it
 * is subscribed.
 */
package com.pritarel.app.core

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json

/** 全局事件：Toast 文案（ToastHost 收集）与未授权（AppRoot 收集后跳登录）。 */
object AppEvents {
    /**
     * With DROP_OLDEST, tryEmit never fails. When 16 toasts are already waiting for slow
     * collectors, a 17th one pushes out the oldest.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    /**
     * A single slot means several 401s arriving before the collector runs collapse into one
     * pending signal.
     */
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    /** 任意线程可调，不挂起。 */
    fun toast(message: String) {
        _toasts.tryEmit(message)
    }

    fun emitUnauthorized() {
        _unauthorized.tryEmit(Unit)
    }
}

object AppJson {
    /**
     * Unknown fields are ignored. A null for a non-null property that has a default decodes as
     * that default. Null properties are left out when encoding, and default values are still
     * written.
     */
    val instance: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }
}

/** 服务端非 2xx：httpStatus + 服务端返回的 message。 */
class ApiException(val httpStatus: Int, message: String) : Exception(message)
