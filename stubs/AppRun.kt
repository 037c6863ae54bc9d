// The start, as README says: Robolectric launches MainActivity with the stand-ins from stubs/ installed (the key
// store, the backend on 127.0.0.1 with the server-URL setting pointing at it) and prints what the screen shows.
//   mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
package com.example.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.example.MainActivity
import com.example.data.DeviceSessionStore
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Does the phone's process start, installs the stand-ins and points the server setting at the backend stand-in. */
fun startStandIns(): BackendStandIn {
    processStart()
    AndroidKeyStoreStandIn.install()
    val server = BackendStandIn().start()
    server.addInviteCode("NUNU-PROV-2026")
    server.seedAdmin("admin@nunu.test", "admin-password", "ადმინი")
    DeviceSessionStore.init(ApplicationProvider.getApplicationContext())
    DeviceSessionStore.saveServerUrl(server.baseUrl)
    return server
}

/**
 * What a phone does at process start and Robolectric does not: run the manifest's providers, androidx.startup's, which
 * initializes WorkManager from the manifest's meta-data, and ML Kit's. Robolectric keeps statics across tests, so the
 * last test's startup, WorkManager and ML Kit singletons are dropped first.
 */
fun processStart() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.androidx-startup")
    MlKitContext::class.java.declaredFields.single { it.type == MlKitContext::class.java }.apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.example.mlkitinitprovider")
}

@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val server = startStandIns()
        println("Backend stand-in at ${server.baseUrl} (invite code NUNU-PROV-2026, admin admin@nunu.test / admin-password)")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
        server.shutdown()
    }
}
