/*
 * Holds a fixed, ordered list of PlanFeature entries with Georgian names, descriptions and
 * per-tier inclusion flags, which callers read as one shared catalogue.
 */
package com.example.data.model

object SubscriptionFeatures {
    /**
     * Entries keep the order written here. Of the six entries, only the first and last are
     * included in free, and all six are included in premium, so free is a subset of premium. Each
     * entry sets isIncludedInPremium explicitly, even though it defaults to true.
     */
    val allFeatures = listOf(
        PlanFeature(
            name = "წამლების შეუზღუდავი დამატება",
            description = "დაამატეთ იმდენი წამალი და გრაფიკი, რამდენიც გჭირდებათ.",
            isIncludedInFree = true,
            isIncludedInPremium = true
        ),
        PlanFeature(
            name = "15-წუთიანი დაგვიანების გაფრთხილება",
            description = "დაგვიანებისას 15 წუთში მზრუნველს ეგზავნება შეტყობინება.",
            isIncludedInFree = false,
            isIncludedInPremium = true
        ),
        PlanFeature(
            name = "მარაგების კონტროლი",
            description = "შეტყობინება წამლის ამოწურვამდე ერთი დღით ადრე.",
            isIncludedInFree = false,
            isIncludedInPremium = true
        ),
        PlanFeature(
            name = "რეცეპტის სკანერი",
            description = "ფოტოდან წამლის სახელისა და დოზის ამოკითხვა (ლათინური ასოები), ტელეფონზევე.",
            isIncludedInFree = false,
            isIncludedInPremium = true
        ),
        PlanFeature(
            name = "თანამზრუნველები (ოჯახის წევრების დამატება)",
            description = "დაამატეთ და-ძმა ან ძიძა პროფილზე.",
            isIncludedInFree = false,
            isIncludedInPremium = true
        ),
        PlanFeature(
            name = "ოფლაინ რეჟიმის გარანტია",
            description = "სიგნალი და სკანერი ინტერნეტის გარეშეც მუშაობს.",
            isIncludedInFree = true,
            isIncludedInPremium = true
        )
    )
}
