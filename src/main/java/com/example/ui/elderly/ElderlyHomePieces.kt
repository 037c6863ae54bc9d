/*
 * Holds composable lambdas for the elderly home screen as values rather than functions, so callers
 * pass them straight into slots. The banner and header take a LazyItemScope receiver so they can
 * be handed to a lazy list's item builders; the scan label takes a RowScope receiver for a
 * button's row content; the chips take no receiver. offlineBanner is the only piece that composes
 * another: it hands offlineBannerContent to its Surface as content. All colors come from
 * MedTheme.c, read when each lambda is composed.
 */
package com.example.ui.elderly

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.MedTheme

// Shared composable pieces of the elderly home screen (offline banner, header, status chips).
object ElderlyHomePieces {

    /**
     * This is plain content with no scope receiver because it is passed straight to the Surface in
     * offlineBanner. The 12dp padding here is inside that Surface's border.
     */
    internal val offlineBannerContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 34dp circle filled with the success color, with the 20dp icon centered, leaves (34
            // - 20) / 2 = 7dp of color around the icon on each side.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(MedTheme.c.success, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The null contentDescription makes screen readers skip the icon, so the text
                // beside it carries the message; the white tint keeps it visible on the filled
                // circle.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
            Spacer(Modifier.width(10.dp))

            // Both lines are 15sp, so the title is set apart from the body only by bold weight and
            // the successInk versus successText color.
            Column {
                Text(
                    text = "⚡ ინტერნეტის გარეშეც მუშაობს",
                    color = MedTheme.c.successInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only this line sets lineHeight, so the longer body text keeps 20sp spacing if it
                // wraps onto more lines.
                Text(
                    text = "სიგნალი და სკანერი ინტერნეტის გარეშეც იმუშავებს.",
                    color = MedTheme.c.successText,
                    fontSize = 15.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }

    /**
     * The padding comes before the Surface's own shape, fill and border, so the 16dp and 10dp gaps
     * sit outside the 1dp border.
     */
    internal val offlineBanner: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            shape = RoundedCornerShape(14.dp),
            color = MedTheme.c.successSoft,
            border = BorderStroke(1.dp, MedTheme.c.successBorder),
            content = offlineBannerContent
        )
    }

    /**
     * Unlike scanButtonContent in ActiveAlarmPieces, this label has no icon and uses 16sp text.
     */
    internal val scanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("სკანირება", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The 20dp horizontal padding sets the header text further in than the banner card, which uses
     * 16dp.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
            Text(
                "დღევანდელი წამლები", color = MedTheme.c.textStrong,
                fontSize = 22.sp, fontWeight = FontWeight.ExtraBold
            )
            // At 16sp in the muted color, this subtitle sits below the 22sp ExtraBold title in
            // emphasis.
            Text("დანიშნულ დროს ირთვება სიგნალი. მის გასათიშად დაასკანირეთ კოლოფი",
                color = MedTheme.c.textMuted, fontSize = 16.sp)
        }
    }

    /**
     * The status chips here and in ringingChip and escalatedChip share 8dp by 4dp
     * padding and 15sp bold text, so they match in height. This one adds 15 + 4 = 19dp for the
     * icon and gap before its text.
     */
    internal val takenChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is tinted successInk while its label uses successText.
            Icon(
                imageVector = Icons.Default.CheckCircle, contentDescription = null,
                modifier = Modifier.size(15.dp), tint = MedTheme.c.successInk
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "მიღებულია", color = MedTheme.c.successText,
                fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The bell is an emoji inside the text rather than an Icon, so no icon size or gap is added to
     * this chip's width.
     */
    internal val ringingChip: @Composable () -> Unit = {
        Text(
            "🔔 რეკავს!", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MedTheme.c.dangerText, fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
    }

    /**
     * This chip differs from ringingChip only in its string; both use dangerText.
     */
    internal val escalatedChip: @Composable () -> Unit = {
        Text(
            "⚠️ გაფრთხილება", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MedTheme.c.dangerText, fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
    }
}
