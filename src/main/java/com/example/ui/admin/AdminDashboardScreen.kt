package com.example.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.UserAccount
import com.example.medconfirm.network.AdminOverview
import com.example.ui.theme.MedTheme

/**
 * The ADMIN tab. It keeps no state: the overview and the user list come from the caller, which
 * loads them from the server when onRefresh is called (once on first composition, then from the
 * refresh button). A null overview means it has not arrived (yet).
 */
@Composable
fun AdminDashboardScreen(
    account: UserAccount,
    overview: AdminOverview?,
    users: List<UserAccount>,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit
) {
    LaunchedEffect(Unit) { onRefresh() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MedTheme.c.bg)
            .testTag("admin_dashboard_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header: who is signed in, with refresh and sign-out
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.navy),
                elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.AdminPanelSettings, contentDescription = null, modifier = Modifier.size(22.dp), tint = MedTheme.c.amber)
                        Spacer(Modifier.width(8.dp))
                        Text("👑 ადმინისტრატორის პანელი", color = MedTheme.c.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = account.fullName.ifBlank { account.email },
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (account.email.isNotBlank()) {
                        Text(account.email, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                    }
                    Text(account.role.georgianTitle, color = MedTheme.c.textFaint, fontSize = 12.sp)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = onRefresh,
                            modifier = Modifier.weight(1f).testTag("admin_refresh_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.amber, contentColor = MedTheme.c.navy)
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("განახლება", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        OutlinedButton(
                            onClick = onSignOut,
                            modifier = Modifier.weight(1f).testTag("admin_sign_out_button"),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("გასვლა", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        // Overview counts
        item {
            Text("საერთო მიმოხილვა", color = MedTheme.c.textStrong, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        if (overview == null) {
            item {
                Text(
                    "მიმოხილვა ჯერ არ ჩატვირთულა. დააჭირეთ „განახლებას“.",
                    modifier = Modifier.testTag("admin_overview_empty"),
                    color = MedTheme.c.textMuted,
                    fontSize = 13.sp
                )
            }
        } else {
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    AdminStatCard(
                        label = "მომხმარებლები",
                        value = overview.users.total.toString(),
                        hint = "მონაცემებით: ${overview.users.withData}",
                        tag = "admin_users_total",
                        modifier = Modifier.weight(1f)
                    )
                    AdminStatCard(
                        label = "აქტიური გამოწერა",
                        value = overview.subscriptions.active.toString(),
                        hint = "${String.format("%.2f", overview.subscriptions.monthlyRevenueGel)} ₾ / თვეში",
                        tag = "admin_subscriptions_active",
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            item {
                AdminStatCard(
                    label = "მხარდაჭერის მოთხოვნები",
                    value = overview.support.pending.toString(),
                    hint = "განსახილველი",
                    tag = "admin_support_pending",
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Revenue is only a demo figure while the server's payments run in demo mode.
            if (overview.paymentsDemo) {
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth().testTag("admin_payments_demo"),
                        shape = RoundedCornerShape(12.dp),
                        color = MedTheme.c.warningSofter,
                        border = BorderStroke(1.dp, MedTheme.c.warningBorder)
                    ) {
                        Text(
                            "გადახდები სადემონსტრაციო რეჟიმშია: შემოსავალი საცდელი მონაცემია.",
                            modifier = Modifier.padding(12.dp),
                            color = MedTheme.c.warningText,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
        }

        // Registered users
        item {
            Text(
                "რეგისტრირებული მომხმარებლები (${users.size})",
                color = MedTheme.c.textStrong,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (users.isEmpty()) {
            item {
                Text("მომხმარებლები არ მოიძებნა.", color = MedTheme.c.textMuted, fontSize = 13.sp)
            }
        }
        items(users) { user ->
            AdminUserItem(user)
        }
    }
}

@Composable
private fun AdminStatCard(label: String, value: String, hint: String, tag: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(label, color = MedTheme.c.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                value,
                modifier = Modifier.testTag(tag),
                color = MedTheme.c.textStrong,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )
            Text(hint, color = MedTheme.c.text, fontSize = 12.sp)
        }
    }
}

/**
 * One user row. supabaseSynced carries whether the account has data stored on the server.
 */
@Composable
private fun AdminUserItem(user: UserAccount) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("admin_user_${user.email}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).background(MedTheme.c.primarySofter, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(20.dp), tint = MedTheme.c.infoInk)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(user.email.ifBlank { user.fullName }, color = MedTheme.c.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(user.role.georgianTitle, color = MedTheme.c.text, fontSize = 12.sp)
                if (user.registeredAt.isNotBlank()) {
                    Text("რეგისტრაცია: ${user.registeredAt}", color = MedTheme.c.textMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (user.supabaseSynced) MedTheme.c.successSoft else MedTheme.c.surfaceAlt
            ) {
                Text(
                    if (user.supabaseSynced) "მონაცემებით" else "ცარიელი",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (user.supabaseSynced) MedTheme.c.successInk else MedTheme.c.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
