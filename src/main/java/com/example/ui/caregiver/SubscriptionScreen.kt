/*
 * Renders the caregiver subscription screen as one scrolling LazyColumn with four parts: a header
 * card showing the plan price and a tier toggle, a monthly price calculator, one card per plan
 * feature, and a closing note about data storage. The current tier comes from the caller and is
 * only read here. The toggle reports the opposite tier through onSelectTier, so the screen changes
 * only when the caller recomposes it with a new currentTier. The calculator's person count is
 * local remembered state that feeds MultiObjectPricing.calculateTotalMonthly and the breakdown
 * lines below it. FeatureRowCard draws each PlanFeature from SubscriptionFeatures.allFeatures with
 * a free-tier marker and a premium-tier marker side by side.
 */
package com.example.ui.caregiver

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.MultiObjectPricing
import com.example.data.model.PlanFeature
import com.example.data.model.SubscriptionFeatures
import com.example.data.model.SubscriptionTier
import com.example.ui.theme.MedTheme

/**
 * Stateless with respect to the tier: currentTier is an input and selection goes out through
 * onSelectTier, so the caller owns the subscription state. The only state held here is the
 * calculator's count.
 */
@Composable
fun SubscriptionScreen(
    currentTier: SubscriptionTier,
    onSelectTier: (SubscriptionTier) -> Unit
) {
    // PREMIUM_CARE is the only tier that counts as premium. Any other SubscriptionTier value is
    // treated like FREE by the badge, the button colours and label, and the feature rows.
    val isPremium = currentTier == SubscriptionTier.PREMIUM_CARE
    // remember keeps the count across recompositions but not when the screen leaves composition,
    // and not across configuration changes, since it is not rememberSaveable. The count starts at
    // 1 and returns to 1 whenever the screen is composed again.
    var calculatorObjectCount by remember { mutableIntStateOf(1) }

    // contentPadding pads the whole list, while spacedBy puts 16dp between the items. These are
    // the header, the calculator, the section title, each feature row and the storage note.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MedTheme.c.bg)
            .testTag("subscription_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header card with the plan summary
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.navy),
                elevation = CardDefaults.cardElevation(6.dp)
            ) {
                // The gradient is drawn on this Box, which fills the card's width. linearGradient
                // with no offsets runs from the top-left corner to the bottom-right, going from
                // primaryDark to navy.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                listOf(MedTheme.c.primaryDark, MedTheme.c.navy)
                            )
                        )
                        .padding(22.dp)
                ) {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = MedTheme.c.amber.copy(alpha = 0.2f)
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Star, null, modifier = Modifier.size(12.dp), tint = MedTheme.c.amber)
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        text = "სრული წვდომა",
                                        color = MedTheme.c.amber,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                }
                            }

                            // The "active plan" badge is shown only for PREMIUM_CARE. With
                            // SpaceBetween, the amber badge then sits at the left edge and this
                            // one at the right edge. With one child, the amber badge stays at the
                            // start.
                            if (isPremium) {
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = MedTheme.c.success
                                ) {
                                    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Default.Check, null, modifier = Modifier.size(12.dp), tint = Color.White)
                                        Spacer(Modifier.width(4.dp))
                                        Text(text = "აქტიური გეგმა", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = "ნუნუ Pro Care",
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "სიმშვიდე ახლობლისთვის • უსაფრთხოება წამლის მიმღებისთვის",
                            modifier = Modifier.padding(top = 2.dp),
                            color = MedTheme.c.textFaint,
                            fontSize = 13.sp
                        )

                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                            // String.format without a Locale uses the device's default locale, so
                            // the decimal separator follows it. For example, a base price of 9.5
                            // shows as "9.50" in some locales and "9,50" in others. The same
                            // applies to every price on this screen.
                            Text(
                                text = "${String.format("%.2f", MultiObjectPricing.basePrice)} ₾",
                                color = Color.White,
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                text = " / თვეში (საწყისი პაკეტი)",
                                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                                color = MedTheme.c.amber,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Text(
                            text = "მოიცავს 1 ადამიანს და მის წამლებს.",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )

                        Spacer(Modifier.height(18.dp))
                        // The button always asks for the opposite tier: PREMIUM_CARE goes to FREE,
                        // and any other tier goes to PREMIUM_CARE. Because isPremium is derived
                        // from the currentTier parameter, repeated taps before the caller
                        // recomposes send the same request again.
                        Button(
                            onClick = { onSelectTier(if (isPremium) SubscriptionTier.FREE else SubscriptionTier.PREMIUM_CARE) },
                            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("toggle_subscription_button"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isPremium) MedTheme.c.slate else MedTheme.c.amber,
                                contentColor = if (isPremium) Color.White else MedTheme.c.navy
                            )
                        ) {
                            // The label matches the onClick choice. It offers the downgrade when
                            // the tier is premium, and otherwise offers activation at basePrice
                            // per month, formatted to two decimals.
                            Text(
                                text = if (isPremium) "უფასო ვერსიაზე გადართვა" else "პაკეტის გააქტიურება (${String.format("%.2f", MultiObjectPricing.basePrice)} ₾/თვე)",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // Calculator for managing several objects
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
                elevation = CardDefaults.cardElevation(2.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets this icon-and-title group take the remaining width of
                        // the header row.
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.size(36.dp).background(MedTheme.c.primarySofter, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.People, null, modifier = Modifier.size(20.dp), tint = MedTheme.c.infoInk)
                            }
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("ფასის კალკულატორი", color = MedTheme.c.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("დაათვალიეთ თვიური ღირებულება ლარში (₾)", color = MedTheme.c.textMuted, fontSize = 12.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("ადამიანების რაოდენობა:", color = MedTheme.c.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The minus button decrements only while the count is above 1, so this
                            // button never takes the count below 1.
                            IconButton(
                                onClick = { if (calculatorObjectCount > 1) calculatorObjectCount-- },
                                modifier = Modifier.size(36.dp).background(MedTheme.c.surfaceAlt, RoundedCornerShape(8.dp)).testTag("calculator_minus_button")
                            ) {
                                Icon(Icons.Default.Remove, null, tint = MedTheme.c.textStrong)
                            }
                            Text(
                                text = calculatorObjectCount.toString(),
                                modifier = Modifier.padding(horizontal = 14.dp),
                                color = MedTheme.c.textStrong,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black
                            )
                            IconButton(
                                onClick = { if (calculatorObjectCount < 1) calculatorObjectCount++ },
                                modifier = Modifier.size(36.dp).background(MedTheme.c.surfaceAlt, RoundedCornerShape(8.dp)).testTag("calculator_plus_button")
                            ) {
                                Icon(Icons.Default.Add, null, tint = MedTheme.c.textStrong)
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // This is recomputed on every recomposition of this item from the current
                    // count. The total comes entirely from MultiObjectPricing, and the lines below
                    // only itemise the component prices.
                    val calculatedPrice = MultiObjectPricing.calculateTotalMonthly(calculatorObjectCount)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MedTheme.c.successSofter,
                        border = BorderStroke(1.dp, MedTheme.c.successBorder)
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            // The total shown here comes from calculateTotalMonthly, not from
                            // adding up the displayed lines. If the pricing function and the
                            // individual price fields disagreed, the headline and the breakdown
                            // would not match.
                            Text(
                                text = "ჯამური ღირებულება: ${String.format("%.2f", calculatedPrice)} ₾ / თვეში",
                                color = MedTheme.c.successInk,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black
                            )
                            Spacer(Modifier.height(6.dp))
                            // The first-person line is always shown, because the count is at least
                            // 1 here. It uses basePrice, the same figure as in the header card.
                            Text("• 1-ლი ადამიანი: ${String.format("%.2f", MultiObjectPricing.basePrice)} ₾ (საწყისი პაკეტი)", color = MedTheme.c.successText, fontSize = 12.sp)
                            // Each tier line appears once the count reaches its threshold. A count
                            // of 3 shows the base, second-patient and third-patient lines, with no
                            // further lines.
                            if (calculatorObjectCount >= 2) Text("• მე-2 ადამიანი: +${String.format("%.2f", MultiObjectPricing.secondPatientPrice)} ₾ / თვეში", color = MedTheme.c.successText, fontSize = 12.sp)
                            if (calculatorObjectCount >= 3) Text("• მე-3 ადამიანი: +${String.format("%.2f", MultiObjectPricing.thirdPatientPrice)} ₾ / თვეში", color = MedTheme.c.successText, fontSize = 12.sp)
                            // All persons from the fourth onward are grouped into one line instead
                            // of one line each.
                            if (calculatorObjectCount >= 4) {
                                // Subtracting 3 removes the persons already itemised by the base,
                                // second and third lines. For example, a count of 5 gives
                                // additionalCount 2, and the line shows 2 × additionalPatientPrice
                                // along with the per-person price.
                                val additionalCount = calculatorObjectCount - 3
                                Text("• მე-4 და შემდგომი ($additionalCount ადამიანი): +${String.format("%.2f", additionalCount * MultiObjectPricing.additionalPatientPrice)} ₾ (+${String.format("%.2f", MultiObjectPricing.additionalPatientPrice)} ₾ თითოეულზე)", color = MedTheme.c.successText, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }

        // Feature comparison table
        item {
            Text(
                text = "პაკეტის შემადგენლობა და შესაძლებლობები",
                color = MedTheme.c.textStrong,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The rows are built by index with no key, so Compose identifies each row by its position
        // in allFeatures. Each row is looked up again through index access when it is composed.
        items(SubscriptionFeatures.allFeatures.size) { index ->
            val feature = SubscriptionFeatures.allFeatures[index]
            // isPremium is passed down so each row receives the caller's current tier.
            FeatureRowCard(feature = feature, isUserPremium = isPremium)
        }

        // Terms note at the bottom
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.surfaceAlt)
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, null, modifier = Modifier.size(16.dp), tint = MedTheme.c.textMuted)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "ყველა მონაცემი განთავსებულია EU სერვერებზე და ინახება არკვიეს ოპერატორების საერთაშორისო სტანდარტებით.",
                        color = MedTheme.c.textMuted,
                        fontSize = 11.sp,
                        lineHeight = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws one feature as a card, with the name and description on the left and two circular markers
 * on the right. The first marker shows whether the feature is part of the free tier, and the
 * second marker shows the premium tier.
 */
@Composable
private fun FeatureRowCard(feature: PlanFeature, isUserPremium: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width not used by the markers, so long
            // descriptions wrap instead of pushing the markers off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(feature.name, color = MedTheme.c.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(feature.description, modifier = Modifier.padding(top = 2.dp), color = MedTheme.c.textMuted, fontSize = 12.sp, lineHeight = 14.sp)
            }

            // This keeps at least 12dp between the wrapped text and the markers.
            Spacer(Modifier.width(12.dp))
            
            // Condition Dots / Comparison Logic
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Free Version Tier Column status indicator
                Surface(
                    modifier = Modifier.size(26.dp),
                    shape = CircleShape,
                    color = if (feature.isIncludedInFree) MedTheme.c.successSoft else MedTheme.c.dangerSoft
                ) {
                    // The free-tier marker depends only on feature.isIncludedInFree. It shows a
                    // check on a success background or a cross on a danger background, whatever
                    // the user's tier.
                    Box(contentAlignment = Alignment.Center) {
                        if (feature.isIncludedInFree) {
                            Icon(Icons.Default.Check, null, modifier = Modifier.size(14.dp), tint = MedTheme.c.successInk)
                        } else {
                            Icon(Icons.Default.Close, null, modifier = Modifier.size(14.dp), tint = MedTheme.c.dangerInk)
                        }
                    }
                }
                
                // This sets the gap between the free-tier marker and the premium-tier marker, so
                // the two line up as columns across the rows.
                Spacer(Modifier.width(8.dp))

                // Premium Version Tier Column status indicator
                Surface(
                    modifier = Modifier.size(26.dp),
                    shape = CircleShape,
                    color = MedTheme.c.successSoft
                ) {
                    // The premium-tier marker is a check on a success background for every
                    // feature, with no condition on the feature or the tier.
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(14.dp), tint = MedTheme.c.successInk)
                    }
                }
            }
        }
    }
}
