/*
 * Scans prescription text line by line. It pairs the first dose (a number plus a unit) on each
 * line with a drug name taken from the text before that dose or, if that is unusable, from the
 * previous line. A per-day count is looked for after the dose, then on the next line. Candidates
 * are keyed by lowercase name and dosage, kept in first-seen order, and capped at eight.
 */
package com.example.ocr

/** Extracts drug + dose candidates from prescription free-text. */
object RxParser {

    /**
     * The lookbehind stops a match from starting inside a number or word, so '12.5 mg' yields 12.5
     * and never 5. The lookahead rejects a unit that runs straight into more letters.
     */
    private val DOSE =
        Regex("(?<![\\p{L}\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(mcg|µg|μg|mg|ml|mmol|iu|units?|g|%)(?!\\p{L})", RegexOption.IGNORE_CASE)

    /**
     * Group 2 holds the count after x or ×, so '1 x 3' gives 3.
     */
    private val TIMES_X = Regex("(?<![\\p{L}\\d])(?:(\\d+(?:[.,/]\\d+)?|½)\\s*)?[x×]\\s*(\\d{1,2})(?!\\d)", RegexOption.IGNORE_CASE)

    private val TIMES_WORD =
        Regex("\\b(\\d)\\s*(?:times|time|x)\\s*(?:a|per|/)?\\s*(?:day|daily|d)\\b", RegexOption.IGNORE_CASE)

    // leading noise/prefixes to strip from a name
    private val PREFIX =
        Regex("^(rp\\.?:?|tab\\.?|tabl\\.?|tablets?|caps\\.?|capsules?|\\d+[.)])(?:(?<=[.:)])|(?!\\p{L}))\\s*", RegexOption.IGNORE_CASE)

    fun parse(text: String): List<RxCandidate> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val out = LinkedHashMap<String, RxCandidate>() // key = name|dosage

        for ((idx, line) in lines.withIndex()) {
            val m = DOSE.find(line) ?: continue
            val amount = m.groupValues[1].replace(',', '.')
            val unit = m.groupValues[2].lowercase()
            val dosageStr = "$amount $unit"

            // name = text before the dose (strip prefixes); fallback to previous line
            var name = cleanName(line.substring(0, m.range.first))
            // cleanName returns either an empty string or a name with at least three letters, so
            // this check means no usable name was found.
            if (name.length < 3 && idx > 0) name = cleanName(lines[idx - 1])
            if (name.length < 3) continue

            // frequency in this line or the next
            val perDay = perDay(line.substring(m.range.last + 1)) ?: perDay(lines.getOrNull(idx + 1) ?: "")

            val key = "${name.lowercase()}|$dosageStr"
            // The first occurrence wins, and later duplicates are dropped.
            if (!out.containsKey(key)) out[key] = RxCandidate(name, dosageStr, perDay)
            if (out.size >= 8) break
        }
        return out.values.toList()
    }

    private fun cleanName(raw: String): String {
        var n = raw.trim()
        // strip leading prefixes until nothing changes
        var prev: String
        // This loops because prefixes can stack: 'Rp. Tab. Aspirin' loses 'Rp.' first, then
        // 'Tab.'.
        do { prev = n; n = n.replace(PREFIX, "").trim() } while (n != prev)
        n = n.replace(Regex("[^\\p{L}\\p{N}\\s\\-+]"), " ")
        n = n.replace(Regex("\\s+"), " ").trim(*charArrayOf(' ', '-', '+'))
        // must contain a real word (letter), not just numbers/symbols
        if (n.count { it.isLetter() } < 3) return ""
        return n
    }

    private fun perDay(instr: String): Int? {
        TIMES_X.find(instr)?.let {
            // Counts outside 1..4 fall through to the next pattern.
            val n = it.groupValues[2].toInt(); if (n in 1..4) return n
        }
        TIMES_WORD.find(instr)?.let {
            val n = it.groupValues[1].toInt(); if (n in 1..4) return n
        }
        val l = instr.lowercase()
        return when {
            Regex("\\b(qid|qds)\\b").containsMatchIn(l) -> 4
            Regex("\\btid\\b").containsMatchIn(l) -> 3
            Regex("\\bbid\\b").containsMatchIn(l) -> 2
            Regex("\\b(od|qd|once daily)\\b").containsMatchIn(l) -> 1
            else -> null
        }
    }
}
