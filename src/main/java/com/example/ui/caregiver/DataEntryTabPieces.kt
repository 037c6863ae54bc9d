/*
 * Fixed Compose content lambdas for a caregiver data-entry screen: a header card, two section
 * headings and two small count labels. The header card puts headerCardContent inside a Card with
 * the theme's primary color. The headings take a LazyItemScope receiver, so they can be passed
 * directly as lazy-list item content. The labels take a RowScope receiver. None of them hold
 * state. Colors are read from MedTheme.c each time they compose.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.MedTheme

/**
 * Each lambda is created once and stored in a property. Callers pass the same instance every time
 * instead of building a new lambda on each recomposition.
 */
internal object DataEntryTabPieces {
    // Content of the header card: title row, heading and description.
    internal val headerCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
        ) {
            // Centers the 22 dp icon and the 13 sp label on one vertical line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and read the label beside it.
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MedTheme.c.amber,
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = "მზრუნველის ცენტრი",
                    color = MedTheme.c.amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The 6 dp gap separates the title row from the heading. The description below uses
            // its own 4 dp top padding instead of a Spacer.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "მონაცემების შეტანა და მართვა",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            // This long text wraps across lines. A 16 sp line height with a 12 sp font adds 4 sp
            // of leading, and alpha 0.85 sets it slightly dimmer than the heading's plain white.
            Text(
                text = "აქედან შეგიძლიათ შეიყვანოთ ახალი წამლები (ხელით ან რეცეპტის ფოტოდან), დაამატოთ პაციენტები და მონაცემები უსაფრთხოდ შეინახოთ სერვერზე.",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }

    /**
     * Must stay below `headerCardContent`: object properties initialise in declaration order, so an
     * earlier position would pass a null content.
     */
    internal val headerCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = MedTheme.c.primary,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
            content = headerCardContent,
        )
    }

    /**
     * Uses textStrong because it sits on the list background, not on the card's primary color.
     */
    internal val inputChannelsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "მონაცემების შეყვანის არხები",
            color = MedTheme.c.textStrong,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same style as inputChannelsHeading. The emoji is part of the string.
     */
    internal val quickRefillHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "📦 მარაგების სწრაფი შევსება",
            color = MedTheme.c.textStrong,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * No color is set, so Text takes the content color supplied by whatever container hosts this
     * RowScope slot.
     */
    internal val plus30Label: @Composable RowScope.() -> Unit = {
        Text(
            text = "+30",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same as plus30Label except for the text.
     */
    internal val plus60Label: @Composable RowScope.() -> Unit = {
        Text(
            text = "+60",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
