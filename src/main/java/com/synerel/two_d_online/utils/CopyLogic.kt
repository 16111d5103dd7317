/*
 * Turns pasted bet text into lists of three-digit numbers, each with an amount. parse converts
 * Burmese digits to ASCII, splits the text into groups at line breaks and at runs of two or more
 * spaces, and skips header lines. Each remaining group goes to parseGroup, which first tries the
 * whole-group keyword patterns in parseKeywordFormats and otherwise reads digit runs as numbers
 * followed by trailing amounts, expanding digit permutations when an r, ®, @ or အာ marker is
 * present. Groups that yield items are recorded as successful and the rest as invalid, and the
 * amounts of all items are summed; the object keeps no state between calls.
 */
package com.synerel.two_d_online.utils

import kotlin.text.Regex
import kotlin.text.RegexOption

object CopyLogic {

    // -----------------------------------------------------------------------------
    //  Burmese → Arabic digit conversion
    // -----------------------------------------------------------------------------
    private fun convertBurmeseToArabic(text: String): String {
        val burmese = "၁၂၃၄၅၆၇၈၉၀"
        val arabic  = "1234567890"
        // Each pass of the fold replaces every occurrence of the Burmese digit at index i with the
        // ASCII character at the same index, so the two strings must stay in matching order; for
        // example ၁၂၃ becomes 123 while other characters pass through unchanged.
        return burmese.foldIndexed(text) { i, acc, ch ->
            acc.replace(ch, arabic[i], ignoreCase = false)
        }
    }

    // -----------------------------------------------------------------------------
    //  Helper: zero‑pad to 3 (and sometimes 2) digits
    // -----------------------------------------------------------------------------
    private fun pad3(n: String): String = n.padStart(3, '0')
    /**
     * padStart only adds leading zeros and never truncates, so pad2 turns "7" into "07" and pad3
     * turns "7" into "007", while a string already at or above the width comes back unchanged.
     */
    private fun pad2(n: String): String = n.padStart(2, '0')

    // -----------------------------------------------------------------------------
    //  Helper: generate all distinct permutations of a 3‑digit string
    // -----------------------------------------------------------------------------
    private fun generatePermutations3Digits(triplet: String): List<String> {
        // Anything other than exactly three digit characters yields an empty list, so the caller
        // adds no items for that number.
        if (triplet.length != 3 || !triplet.all { it.isDigit() }) return emptyList()
        val chars = triplet.toList()
        return permute(chars)
            .map { it.joinToString("") }
            .toSet()                // remove duplicate strings
            .toList()
    }

    private fun <T> permute(list: List<T>): List<List<T>> {
        if (list.isEmpty()) return listOf(emptyList())
        val result = mutableListOf<List<T>>()
        for (i in list.indices) {
            // Subtracting an element removes only its first occurrence, so with repeated digits
            // several branches recurse on equal remainders; "112" therefore produces 6 orderings
            // that collapse to 112, 121 and 211 after the toSet in generatePermutations3Digits.
            val rest = list - list[i]
            for (p in permute(rest)) {
                result.add(listOf(list[i]) + p)
            }
        }
        return result
    }

    // -----------------------------------------------------------------------------
    //  Line/text splitter (by newline & multiple spaces)
    // -----------------------------------------------------------------------------
    private fun splitIntoGroups(text: String): List<String> {
        // Single spaces stay inside a group, so "123 20r10\n456  789 50" becomes the three groups
        // "123 20r10", "456" and "789 50"; blank lines and padding are dropped.
        return text.split(Regex("[\\r\\n]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { line ->
                line.split(Regex("\\s{2,}"))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }
    }

    // -----------------------------------------------------------------------------
    //  parseGroup with permutation and multiple regex formats
    // -----------------------------------------------------------------------------
    private fun parseGroup(group: String, originalText: String): List<ParsedItem> {
        val items = mutableListOf<ParsedItem>()

        // First, try keyword formats
        val keywordResult = parseKeywordFormats(group, originalText)
        // Keyword formats must match the entire group, so they take priority and any extra text
        // makes the group fall through to the numeric rules below.
        if (keywordResult.isNotEmpty()) return keywordResult

        // Standard r/R or @ format
        val rPattern = """([rR®@]|အာ)""".toRegex()
        // Only this marker check accepts အာ; the two-amount pattern below requires r, R, ® or @
        // directly between two digit runs.
        val hasR = rPattern.containsMatchIn(group)
        val allNumbers = Regex("\\d+").findAll(group).map { it.value }.toList()
        if (allNumbers.isEmpty()) return items

        // Check for two different amounts separated by r or @ at the end of the group (e.g., 123 20r10)
        val twoAmountPattern = """(\d+)[rR®@](\d+)\s*$""".toRegex()
        val twoAmountMatch = twoAmountPattern.find(group)
        // The pattern is anchored at the end, so its two captures are the last two digit runs,
        // which is why dropLast(2) removes exactly the amounts; at least three numbers are
        // required so a plain "123r100" falls to the single-amount rule.
        if (twoAmountMatch != null && allNumbers.size >= 3) {
            val amt1 = twoAmountMatch.groupValues[1].toIntOrNull() ?: return items
            val amt2 = twoAmountMatch.groupValues[2].toIntOrNull() ?: return items
            // Only digit runs of exactly three characters become numbers; others are silently
            // ignored, and pad3 leaves these unchanged.
            val threeDNumbers = allNumbers.dropLast(2).filter { it.length == 3 }

            for (num in threeDNumbers) {
                // Base number with amt1
                items.add(ParsedItem(pad3(num), amt1, originalText))
                // All other permutations with amt2
                val perms = generatePermutations3Digits(num).filter { it != num }
                for (p in perms) {
                    items.add(ParsedItem(pad3(p), amt2, originalText))
                }
            }
            return items
        }

        // Standard case: r present (only one amount)
        if (hasR && allNumbers.size >= 2) {
            // An amount that does not fit in an Int makes toIntOrNull return null, and the group
            // then yields no items and is reported as invalid.
            val amount = allNumbers.last().toIntOrNull() ?: return items
            val threeDNumbers = allNumbers.dropLast(1).filter { it.length == 3 }
            for (num in threeDNumbers) {
                // Every distinct ordering, the original included, gets the same amount, so
                // "123r100" yields six items of 100 and "112r100" yields three.
                val perms = generatePermutations3Digits(num)
                for (p in perms) {
                    items.add(ParsedItem(pad3(p), amount, originalText))
                }
            }
            return items
        }

        // No 'r' but last number is amount → simple 3‑digit numbers
        if (allNumbers.size >= 2) {
            // Without a marker, "123 456 50" yields 123 and 456 at 50 each; a lone "123" has no
            // amount and yields nothing.
            val amount = allNumbers.last().toIntOrNull() ?: return items
            val threeDNumbers = allNumbers.dropLast(1).filter { it.length == 3 }
            for (num in threeDNumbers) {
                items.add(ParsedItem(pad3(num), amount, originalText))
            }
            return items
        }

        // All other cases → no items
        return items
    }

    // -----------------------------------------------------------------------------
    //  Keyword formats
    // -----------------------------------------------------------------------------
    private fun parseKeywordFormats(line: String, originalText: String): List<ParsedItem> {
        val items = mutableListOf<ParsedItem>()

        // 1. ဘရိတ်  digit + ဘရိတ် = amount  (sum % 10 == digit)
        //    e.g. "4ဘရိတ် = 1000"
        var match = """^\s*(\d)\s*ဘရိတ်\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        // The sum rule picks exactly one third digit for each of the 100 choices of the first two,
        // so any digit produces 100 numbers; for 4 these include 004, 013 and 599, whose sum 23
        // ends in 4.
        if (match != null) {
            val breakDigit = match.groupValues[1].toInt()
            val amt = match.groupValues[2].toInt()
            for (i in 0..999) {
                val nStr = pad3(i.toString())
                val sum = nStr[0].digitToInt() + nStr[1].digitToInt() + nStr[2].digitToInt()
                if (sum % 10 == breakDigit) {
                    items.add(ParsedItem(nStr, amt, originalText))
                }
            }
            return items
        }

        // 2. ထွိုင် = amount  (generate triples 000,111,...,999)
        match = """^\s*ထွိုင်\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val amt = match.groupValues[1].toInt()
            // Produces the 10 numbers whose three digits are equal, from 000 to 999.
            for (d in 0..9) {
                items.add(ParsedItem("$d$d$d", amt, originalText))
            }
            return items
        }

        // 3. ရာပြည် / ရာပြည့် = amount  → generate h00 only (h = 1..9)
        match = """^\s*ရာပြ(?:ည်|ည့်)\.?\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val amt = match.groupValues[1].toInt()
            // Produces 100 through 900, nine items; the regex also accepts either spelling of the
            // keyword and an optional trailing dot.
            for (h in 1..9) {
                items.add(ParsedItem("$h"+"00", amt, originalText))
            }
            return items
        }

        // 4. ရှေ့ပူး = amount → generate AAB forms (100 numbers)
        match = """^\s*ရှေ့ပူး\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val amt = match.groupValues[1].toInt()
            // Produces the 100 numbers whose first two digits are equal, including triples such as
            // 000.
            for (a in 0..9) {
                for (b in 0..9) {
                    items.add(ParsedItem("$a$a$b", amt, originalText))
                }
            }
            return items
        }

        // 5. နောက်ပူး = amount → generate ABB forms (100 numbers)
        match = """^\s*နောက်ပူး\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val amt = match.groupValues[1].toInt()
            for (a in 0..9) {
                for (b in 0..9) {
                    items.add(ParsedItem("$a$b$b", amt, originalText))
                }
            }
            return items
        }

        // 6. အခွ = amount → generate AmA forms (first any, middle varies, last equals first)
        match = """^\s*အခွ\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val amt = match.groupValues[1].toInt()
            // Produces the 100 numbers whose first and last digits are equal, with the middle
            // digit free.
            for (a in 0..9) {
                for (m in 0..9) {
                    items.add(ParsedItem("$a$m$a", amt, originalText))
                }
            }
            return items
        }

        // 7. digit + အပါ = amount → every 3-digit number containing the digit
        match = """^\s*(\d)\s*အပါ\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val digit = match.groupValues[1]
            val amt = match.groupValues[2].toInt()
            // Plain substring search on the padded form, so 0 also matches the padded zeros of
            // small numbers; any digit gives 1000 minus 729, that is 271, numbers.
            for (i in 0..999) {
                val nStr = pad3(i.toString())
                if (nStr.contains(digit)) {
                    items.add(ParsedItem(nStr, amt, originalText))
                }
            }
            return items
        }

        // 8. Positional patterns:
        //    "d" followed by one of: ထိပ် (head/first), လယ် (middle), နောက် (tail/last), then amount.
        //    Generates the 100 numbers where the specified position has digit d.
        match = """^\s*(\d)\s*(ထိပ်|လယ်|နောက်)\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val d = match.groupValues[1].toInt()
            val kind = match.groupValues[2]
            val amt = match.groupValues[3].toInt()

            // The alternation guarantees kind is one of the three keywords, so exactly one branch
            // runs and each yields 100 numbers with d at the chosen position.
            when (kind) {
                "နောက်" -> {
                    // tail = d → ABd form
                    for (i in 0..99) {
                        // pad2 keeps the free digits two wide, so i = 5 with d = 3 gives "053".
                        items.add(ParsedItem("${pad2(i.toString())}$d", amt, originalText))
                    }
                }
                "လယ်" -> {
                    // middle = d → AdB form
                    for (a in 0..9) {
                        for (b in 0..9) {
                            items.add(ParsedItem("$a$d$b", amt, originalText))
                        }
                    }
                }
                "ထိပ်" -> {
                    // head = d → dAB form
                    for (i in 0..99) {
                        items.add(ParsedItem("$d${pad2(i.toString())}", amt, originalText))
                    }
                }
            }
            return items
        }

        // 9. Two fixed digits AB followed by a series keyword, then amount
        match = """^\s*(\d{2})\s*[=\-._*/ ]*\s*(ရှေ့စီးရီး|လယ်စီးရီး|နောက်စီးရီး)\s*[=\-._*/ ]*\s*(\d+)\s*$""".toRegex().matchEntire(line)
        if (match != null) {
            val pair = match.groupValues[1] // two-digit fixed
            val kind = match.groupValues[2]
            val amt = match.groupValues[3].toInt()
            val a = pair[0]
            val b = pair[1]

            // The pair is read as characters, so each branch yields 10 numbers; for "12" the first
            // series gives 012 to 912, the last gives 120 to 129 and the middle gives 102 to 192.
            when (kind) {
                "ရှေ့စီးရီး" -> {
                    // first digit free → ? A B
                    for (d in 0..9) {
                        items.add(ParsedItem("$d$a$b", amt, originalText))
                    }
                }
                "နောက်စီးရီး" -> {
                    // last digit free → A B ?
                    for (d in 0..9) {
                        items.add(ParsedItem("$a$b$d", amt, originalText))
                    }
                }
                "လယ်စီးရီး" -> {
                    // first & last fixed A,B → generate A ? B (middle free)
                    for (d in 0..9) {
                        items.add(ParsedItem("$a$d$b", amt, originalText))
                    }
                }
            }
            return items
        }

        // If no keyword format matched, return empty to allow normal parse
        return items
    }

    // -----------------------------------------------------------------------------
    //  Main parse function
    // -----------------------------------------------------------------------------
    fun parse(text: String): ParseResult {
        // Digits are converted before splitting and parsing, so Burmese digits work in numbers,
        // amounts and keyword formats alike, since every pattern matches only ASCII digits.
        val converted = convertBurmeseToArabic(text.trim())

        // Skip header / junk lines
        val junkRegex = """^(နာမည်|အကြိမ်|စုစုပေါင်း|total|name|date|time|bets|amount)[\s:=-].*""".toRegex(RegexOption.IGNORE_CASE)

        // The header filter is case-insensitive and only skips a group that starts with one of the
        // listed words followed by whitespace, a colon, an equals sign or a hyphen.
        val groups = splitIntoGroups(converted)
        val allItems = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        val successfulLines = mutableListOf<String>()

        for (group in groups) {
            if (group.matches(junkRegex) || group.isBlank()) continue
            // The group itself is passed as the original text, so every item records the group it
            // came from rather than the full input.
            val items = parseGroup(group, group)
            if (items.isNotEmpty()) {
                allItems.addAll(items)
                successfulLines.add(group)
            } else {
                invalidLines.add(group)
            }
        }

        // The total counts every generated item, so one "123r100" group contributes 600 and one "5
        // အပါ = 10" group contributes 2710.
        val total = allItems.sumOf { it.amount }
        return ParseResult(allItems, allItems, invalidLines, successfulLines, total)
    }
}
