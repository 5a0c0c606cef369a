/*
 * Starts the app by setting up the shared services from the application context, then showing the
 * root composable.
 */
package com.pritarel.photographer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pritarel.app.core.ServiceLocator

/** App 入口：初始化服务（恢复登录、导航根页），再交给 [AppRoot] 渲染。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the root composable first sees the restored session and
        // navigation.
        ServiceLocator.init(applicationContext)
        setContent { AppRoot() }
    }
}
