/*
 * Shows the web portal's status and address in an AlertDialog. The status text is chosen in this
 * order: statusMessage if it is non-null, otherwise a fixed text picked by hasData being true,
 * false or null. The colours depend only on hasData. Warning colours are used just for false, and
 * every other value, null included, gets the success colours, even when statusMessage supplies the
 * text. The open button fires an ACTION_VIEW intent for portalUrl and leaves the dialog open. The
 * close button and dismissal both call onDismiss.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MedTheme

/**
 * Shows the web portal's status as the ViewModel holds it and the portal's address, with a button
 * that opens the address in the browser. A null message (server unreachable) falls back to a text
 * from hasData; a null hasData means the status is not known.
 */
@Composable
fun WebPortalViewerDialog(
    statusMessage: String?,
    hasData: Boolean?,
    portalUrl: String,
    onDismiss: () -> Unit
) {
    // The context is captured during composition so the click handler can start the activity and
    // show the toast.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("web_portal_dialog"),
        containerColor = MedTheme.c.surface,
        icon = { Icon(Icons.Default.Language, contentDescription = null, tint = MedTheme.c.primary) },
        title = {
            Text("ვებპორტალი", color = MedTheme.c.textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A non-null statusMessage always wins. For example, if it is null and hasData is
                // false, the fixed warning text is shown.
                val status = statusMessage ?: when (hasData) {
                    true -> "სტატუსი: ანგარიში აქტიურია ✅"
                    false -> "ჯერ ვებპორტალზე შეავსეთ მონაცემები ⚠️"
                    null -> "სერვერთან კავშირი ვერ დამყარდა. სტატუსი უცნობია."
                }
                // The Surface's fill and border, like the text colour below, switch on hasData ==
                // false alone.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = if (hasData == false) MedTheme.c.warningSofter else MedTheme.c.successSofter,
                    border = BorderStroke(1.dp, if (hasData == false) MedTheme.c.warningBorder else MedTheme.c.successBorder)
                ) {
                    Text(
                        status,
                        modifier = Modifier.padding(12.dp).testTag("web_portal_status"),
                        color = if (hasData == false) MedTheme.c.warningText else MedTheme.c.successText,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
                // This explanatory text is fixed and does not change with the status.
                Text(
                    "პორტალზე შეგიძლიათ შეავსოთ და ნახოთ პაციენტის მონაცემები კომპიუტერიდან.",
                    color = MedTheme.c.text,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                // The address is shown exactly as passed, the same string the open button parses.
                Text(
                    portalUrl,
                    modifier = Modifier.testTag("web_portal_url"),
                    color = MedTheme.c.primaryInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Same as the update prompt: a non-Activity context needs NEW_TASK, and a
                    // missing browser only shows a toast.
                    try {
                        // Uri.parse does no checking of the address, so a bad address only fails
                        // when the intent is started, and the catch below handles that.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        // A failed open shows a long toast and leaves the dialog up, so the user
                        // can still read the address and copy it by hand.
                        Toast.makeText(context, "ბრაუზერი ვერ გაიხსნა", Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier.testTag("web_portal_open"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = Color.White)
            ) {
                // The 16 dp icon and the label sit in one Row, so they stay on a single centred
                // line inside the button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("ბრაუზერში გახსნა", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("web_portal_close")
            ) {
                // The close button changes nothing itself; it just calls onDismiss, the same path
                // as back or an outside tap.
                Text("დახურვა", color = MedTheme.c.text)
            }
        }
    )
}
