package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.alarm.DoseAlarmScheduler
import com.example.alarm.NunuMessagingService
import com.example.data.DeviceSessionStore
import com.example.data.model.UserRole
import com.example.data.repository.AuthState
import com.example.ui.MedConfirmApp
import com.example.ui.MedConfirmViewModel
import com.example.ui.theme.MedConfirmTheme
import com.example.ui.theme.ThemeController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The start: inits the stores, shows the app, restores sessions and hands on links and alarms. */
class MainActivity : ComponentActivity() {
    private val viewModel: MedConfirmViewModel by viewModels()
    // The device restore: its server copy rebuilds the cached doses with new ids.
    private var restoring: Job? = null
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceSessionStore.init(this)
        ThemeController.init(this)
        setContent { MedConfirmTheme { MedConfirmApp(viewModel) } }
        restoring = viewModel.restoreDeviceSession()
        viewModel.restoreCaregiverSession()
        handle(intent)
        // Every way of signing in, and a restored session, ends here with its caregiver session stored.
        lifecycleScope.launch {
            viewModel.authState.collect { if (it == AuthState.AUTHENTICATED) NunuMessagingService.registerCurrent(applicationContext) }
        }
        // Missed-dose notifications need this on Android 13 and later.
        if (Build.VERSION.SDK_INT >= 33 && savedInstanceState == null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Dose times ring on the phone that takes the doses: a paired patient device or self-care mode.
        lifecycleScope.launch {
            combine(viewModel.medications, viewModel.userAccount, viewModel.selfMode) { meds, account, self ->
                if (account.role == UserRole.ELDERLY || self) meds else emptyList()
            }.collect { DoseAlarmScheduler.schedule(applicationContext, it) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        intent ?: return
        // A cold start restores the doses a moment later: ring once the restore has applied what it will
        // apply (the server's copy, or the cache without one) and this time's doses are there.
        intent.getStringExtra(DoseAlarmScheduler.EXTRA_TIME)?.let { time ->
            lifecycleScope.launch {
                restoring?.join()
                viewModel.doseEvents.first { doses -> doses.any { it.scheduledTime == time } }
                viewModel.onAlarmFired(time)
            }
        }
        if (intent.action == Intent.ACTION_VIEW) intent.dataString?.let { viewModel.pairFromLink(it) }
    }
}
