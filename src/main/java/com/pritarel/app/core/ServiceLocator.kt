/*
 * Holds the process-wide singletons that screens and API wrappers read directly. init must run
 * before any property is touched, because each is lateinit and throws when read unset. It builds
 * the session, then the HTTP client on that session, then each API wrapper on the client. Last, it
 * builds the navigator, whose start route depends on the restored login.
 */
package com.pritarel.app.core

import android.content.Context
import com.pritarel.app.data.remote.ApiClient
import com.pritarel.app.data.remote.CatalogApi
import com.pritarel.app.data.remote.CommonApi
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.data.remote.PhotographerApi
import com.pritarel.app.data.remote.StoreBApi
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.voice.VoiceWatch
import com.pritarel.photographer.BuildConfig

/** 全局依赖：MainActivity 在 setContent 之前调用 init。 */
object ServiceLocator {
    private var appContext: Context? = null

    lateinit var navigator: AppNavigator
        private set
    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var commonApi: CommonApi
        private set
    lateinit var catalogApi: CatalogApi
        private set
    lateinit var photographerApi: PhotographerApi
        private set
    lateinit var ordersApi: OrdersApi
        private set
    lateinit var storeBApi: StoreBApi
        private set

    /**
     * Runs once per application: a recreated Activity keeps the navigator and its stack, while a
     * new application context (a new process or test) starts over from the saved login.
     */
    fun init(context: Context) {
        // If applicationContext is null, the passed context itself is stored and compared.
        val app = context.applicationContext ?: context
        // Identity check: a repeated call with the same application object returns at once, so the
        // existing session and navigator stack survive.
        if (app === appContext) return
        appContext = app
        // A JVM system property, when set, replaces the build-time base URL without a rebuild.
        val baseUrl = System.getProperty("pritarel.baseUrl") ?: BuildConfig.BASE_URL
        VoiceWatch.init(app)
        session = SessionStore(app)
        api = ApiClient(baseUrl, session)
        commonApi = CommonApi(api)
        catalogApi = CatalogApi(api)
        photographerApi = PhotographerApi(api)
        ordersApi = OrdersApi(api)
        storeBApi = StoreBApi(api)
        // The start route is CHome when a non-blank token was restored from prefs, otherwise
        // Login.
        navigator = AppNavigator(if (session.isLoggedIn) Route.CHome else Route.Login)
    }
}
