/*
 * Turns one keypad entry into a list of (number string, amount) pairs. With no keyword, a
 * three-character input yields itself. If reverse is set, it yields every distinct ordering of its
 * characters instead, the typed one at amount and the rest at reverseAmount when that is positive.
 * With a keyword, a when over fixed keyword strings picks a pattern that builds two- or
 * three-digit strings, each at amount, from the input's digits or from nothing at all. The private
 * permutations helper is used only by the reverse path.
 */
package com.synerel.two_d_online.keypad

// Expands a typed number and an optional keyword into the number strings and amounts they stand for.
internal fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val result = mutableListOf<Pair<String, Int>>()
    // Nothing is staked when both amounts are zero or negative, so an empty list returns before
    // the input is examined.
    if (amount <= 0 && reverseAmount <= 0) return result

    if (selectedKeyword == null) {
        // Reverse needs amount above zero even if only reverseAmount is positive; the length is
        // checked but the characters are not checked to be digits.
        if (isReverse && numberInput.length == 3 && amount > 0) {
            val digits = numberInput.toList()
            // The set removes repeats from repeated digits: "112" yields 112, 121 and 211 rather
            // than six strings, and "111" yields one.
            val permutations = permutations(digits).map { it.joinToString("") }.toSet()
            if (reverseAmount > 0) {
                permutations.forEach { perm ->
                    if (perm == numberInput) {
                        // Example: "123" with amount 100 and reverseAmount 50 gives 123 at 100 and
                        // 132, 213, 231, 312 and 321 at 50 each.
                        result.add(perm to amount)
                    } else {
                        result.add(perm to reverseAmount)
                    }
                }
            } else {
                // With no reverse amount every ordering, the typed one included, is staked at
                // amount.
                permutations.forEach { perm ->
                    result.add(perm to amount)
                }
            }
        } else if (numberInput.length == 3 && amount > 0) {
            result.add(numberInput to amount)
        }
        return result
    }

    // Keyword branches stake every entry at amount and ignore reverseAmount and isReverse, so they
    // need a positive amount.
    if (amount <= 0) return result
    // Each branch appends in loop order and does not remove repeats, so a number can appear twice
    // at the same amount.
    when (selectedKeyword) {
        "\u101b\u103e\u1031\u1037\u1005\u102e\u1038\u101b\u102e\u1038" -> {
            // Needs exactly two characters and puts each digit in front: "45" gives 045, 145
            // through 945.
            if (numberInput.length == 2) {
                for (i in 0..9) {
                    result.add("$i$numberInput" to amount)
                }
            }
        }
        "\u1021\u1015\u1030\u1038\u1005\u102f\u1036" -> {
            // Ignores the input and gives the ten doubles 00 through 99.
            for (i in 0..9) {
                result.add("$i$i" to amount)
            }
        }
        "\u101b\u103e\u1031\u1037\u1015\u1030\u1038" -> {
            // Ninety entries whose first two digits match and whose third differs, such as 001 or
            // 998.
            for (i in 0..9) {
                for (j in 0..9) {
                    if (j != i) {
                        result.add("$i$i$j" to amount)
                    }
                }
            }
        }
        "\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a" -> {
            // Uses only the final character, so nothing is added unless the input ends in a digit.
            // For "7" it gives 17, 71, 37, 73, 57, 75, 77, 77, 97, 79, with 77 twice because m
            // equals the digit.
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                for (m in listOf('1', '3', '5', '7', '9')) {
                    result.add("$m$lastDigit" to amount)
                    result.add("$lastDigit$m" to amount)
                }
            }
        }
        "\u1014\u1031\u102c\u1000\u103a\u1005\u102e\u1038\u101b\u102e\u1038" -> {
            // Appends each digit: "45" gives 450 through 459.
            if (numberInput.length == 2) {
                for (i in 0..9) {
                    result.add((numberInput + i) to amount)
                }
            }
        }
        "\u101c\u101a\u103a\u1005\u102e\u1038\u101b\u102e\u1038" -> {
            if (numberInput.length == 2) {
                // Inserts each digit in the middle: "45" gives 405, 415 through 495.
                val first = numberInput[0]
                val last = numberInput[1]
                for (i in 0..9) {
                    result.add("$first$i$last" to amount)
                }
            }
        }
        "\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a" -> {
            // Five entries, an odd first digit followed by the typed last digit.
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                for (m in listOf('1', '3', '5', '7', '9')) {
                    result.add("$m$lastDigit" to amount)
                }
            }
        }
        "\u100a\u102e\u1000\u102d\u102f" -> {
            // Twenty fixed entries, each step-of-one pair followed by its reverse.
            val seq = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90", "10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
            seq.forEach { result.add(it to amount) }
        }
        "\u1014\u1031\u102c\u1000\u103a" -> {
            // Takes the last digit found anywhere in the input, so "7a" still works here, unlike
            // the branches that read only the final character.
            val digits = numberInput.filter { it.isDigit() }
            val targetDigit = digits.lastOrNull()
            if (targetDigit != null && targetDigit.isDigit()) {
                val d = targetDigit.digitToInt()
                // One hundred three-digit strings ending in the digit: 007, 017 through 997.
                for (i in 0 until 100) {
                    val prefix = i.toString().padStart(2, '0')
                    result.add("$prefix$d" to amount)
                }
            }
        }
        "\u1018\u101b\u102d\u1010\u103a" -> {
            val digits = numberInput.filter { it.isDigit() }
            val targetDigit = digits.lastOrNull()
            if (targetDigit != null && targetDigit.isDigit()) {
                val target = targetDigit.digitToInt()
                // Keeps each three-digit string whose digit sum ends in the target. For target 5
                // that includes 005, 014 and 159 (1+5+9=15), and since each first pair has exactly
                // one fitting third digit there are 100 entries.
                for (i in 0 until 1000) {
                    val nStr = i.toString().padStart(3, '0')
                    val sum = nStr[0].digitToInt() + nStr[1].digitToInt() + nStr[2].digitToInt()
                    if (sum % 10 == target) {
                        result.add(nStr to amount)
                    }
                }
            }
        }
        "\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a" -> {
            // Five entries, the typed last digit followed by an odd digit.
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                for (m in listOf('1', '3', '5', '7', '9')) {
                    result.add("$lastDigit$m" to amount)
                }
            }
        }
        "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u102f\u1010\u103a" -> {
            // Ten entries in both orders with even partners; an even last digit is paired with
            // itself twice.
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                for (m in listOf('0', '2', '4', '6', '8')) {
                    result.add("$m$lastDigit" to amount)
                    result.add("$lastDigit$m" to amount)
                }
            }
        }
        "\u100a\u102e" -> {
            // Ten fixed pairs, each digit followed by the next one, with 9 wrapping to 0.
            val seq = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")
            seq.forEach { result.add(it to amount) }
        }
        "\u1019\u1019" -> {
            // Twenty-five pairs, both digits odd.
            for (i in listOf('1', '3', '5', '7', '9')) {
                for (j in listOf('1', '3', '5', '7', '9')) {
                    result.add("$i$j" to amount)
                }
            }
        }
        "\u1000\u102d\u102f" -> {
            // The ten pairs from the sequence above, each reversed.
            val seq = listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
            seq.forEach { result.add(it to amount) }
        }
        "\u1001\u103d\u1031" -> {
            // Ordered pairs of distinct digits: "123" gives 12, 13, 21, 23, 31 and 32, and fewer
            // than two distinct digits give nothing.
            val digits = numberInput.filter { it.isDigit() }.toSet()
            for (num1 in digits) {
                for (num2 in digits) {
                    if (num1 != num2) {
                        result.add("$num1$num2" to amount)
                    }
                }
            }
        }
        "\u101c\u101a\u103a" -> {
            val digits = numberInput.filter { it.isDigit() }
            val targetDigit = digits.lastOrNull()
            if (targetDigit != null && targetDigit.isDigit()) {
                val d = targetDigit.digitToInt()
                // One hundred entries with the digit in the middle: 0d0 through 9d9.
                for (i in 0 until 100) {
                    val pair = i.toString().padStart(2, '0')
                    val first = pair[0]
                    val last = pair[1]
                    result.add("$first$d$last" to amount)
                }
            }
        }
        "\u1021\u1001\u103d" -> {
            // Ninety entries whose first and last digits match and whose middle differs, such as
            // 010.
            for (i in 0..9) {
                for (j in 0..9) {
                    if (j != i) {
                        result.add("$i$j$i" to amount)
                    }
                }
            }
        }
        "\u1021\u1015\u102b" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                // Every three-digit string containing the digit in any place, 271 in all (1000
                // minus the 729 strings without it).
                for (i in 0 until 1000) {
                    val n = i.toString().padStart(3, '0')
                    if (n.contains(lastDigit)) {
                        result.add(n to amount)
                    }
                }
            }
        }
        "\u1005\u102f\u1036\u1019" -> {
            // Twenty-five pairs, an even digit then an odd one.
            for (i in listOf('0', '2', '4', '6', '8')) {
                for (j in listOf('1', '3', '5', '7', '9')) {
                    result.add("$i$j" to amount)
                }
            }
        }
        "\u1011\u102d\u1015\u103a" -> {
            val digits = numberInput.filter { it.isDigit() }
            val targetDigit = digits.lastOrNull()
            if (targetDigit != null && targetDigit.isDigit()) {
                val d = targetDigit.digitToInt()
                // One hundred entries led by the digit: d00 through d99.
                for (i in 0 until 100) {
                    val suffix = i.toString().padStart(2, '0')
                    result.add("$d$suffix" to amount)
                }
            }
        }
        "\u1015\u102b\u101d\u102b" -> {
            // Ten fixed pairs whose digits differ by five.
            val seq = listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94")
            seq.forEach { result.add(it to amount) }
        }
        "\u1019\u1005\u102f\u1036" -> {
            // Twenty-five pairs, an odd digit then an even one.
            for (i in listOf('1', '3', '5', '7', '9')) {
                for (j in listOf('0', '2', '4', '6', '8')) {
                    result.add("$i$j" to amount)
                }
            }
        }
        "\u1019\u1015\u1030\u1038" -> {
            // The five doubles made of odd digits.
            for (i in listOf('1', '3', '5', '7', '9')) {
                result.add("$i$i" to amount)
            }
        }
        "\u1021\u1000\u1015\u103a" -> {
            val parts = numberInput.split('/')
            // Needs exactly one slash. "12/3" gives 13, 31, 23 and 32, while a digit on both sides
            // gives a single double. "12/12" stakes 12 and 21 twice each.
            if (parts.size == 2) {
                val part1 = parts[0].filter { it.isDigit() }.toSet()
                val part2 = parts[1].filter { it.isDigit() }.toSet()
                if (part1.isNotEmpty() && part2.isNotEmpty()) {
                    for (n1 in part1) {
                        for (n2 in part2) {
                            if (n1 != n2) {
                                result.add("$n1$n2" to amount)
                                result.add("$n2$n1" to amount)
                            } else {
                                result.add("$n1$n2" to amount)
                            }
                        }
                    }
                }
            }
        }
        "\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038" -> {
            // Ninety entries whose last two digits match and whose first differs, such as 100.
            for (i in 0..9) {
                for (j in 0..9) {
                    if (j != i) {
                        result.add("$j$i$i" to amount)
                    }
                }
            }
        }
        "\u1001\u103d\u1031\u1015\u1030\u1038" -> {
            // Like the distinct-pair branch but keeps doubles: "12" gives 11, 12, 21 and 22.
            val digits = numberInput.filter { it.isDigit() }.toSet()
            for (num1 in digits) {
                for (num2 in digits) {
                    result.add("$num1$num2" to amount)
                }
            }
        }
        "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                // Ten entries in both orders with even partners, the same shape as the earlier
                // even branch.
                for (m in listOf('0', '2', '4', '6', '8')) {
                    result.add("$m$lastDigit" to amount)
                    result.add("$lastDigit$m" to amount)
                }
            }
        }
        "\u1005\u102f\u1036\u1005\u102f\u1036" -> {
            // Twenty-five pairs, both digits even.
            for (i in listOf('0', '2', '4', '6', '8')) {
                for (j in listOf('0', '2', '4', '6', '8')) {
                    result.add("$i$j" to amount)
                }
            }
        }
        "\u1005\u102f\u1036\u1015\u1030\u1038" -> {
            // The five doubles made of even digits.
            for (i in listOf('0', '2', '4', '6', '8')) {
                result.add("$i$i" to amount)
            }
        }
        "\u1011\u103d\u102d\u102f\u1004\u103a" -> {
            // The ten triples 000 through 999.
            for (i in 0..9) {
                val s = "$i$i$i"
                result.add(s to amount)
            }
        }
        "\u1014\u1000\u1039\u1001\u1010\u103a" -> {
            // Ten fixed pairs taken as listed.
            val seq = listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96")
            seq.forEach { result.add(it to amount) }
        }
        "\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                // Five entries, the typed last digit followed by an even digit.
                for (m in listOf('0', '2', '4', '6', '8')) {
                    result.add("$lastDigit$m" to amount)
                }
            }
        }
        "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()
            if (lastDigit != null && lastDigit.isDigit()) {
                // Five entries, an even digit followed by the typed last digit.
                for (m in listOf('0', '2', '4', '6', '8')) {
                    result.add("$m$lastDigit" to amount)
                }
            }
        }
        "\u101b\u102c\u1015\u103c\u100a\u103a." -> {
            // This keyword literal ends in a full stop, so only a match including it reaches here;
            // gives 100, 200 through 900.
            for (i in 1..9) {
                result.add("${i}00" to amount)
            }
        }
        else -> {
            // For any other keyword, a two-character input is staked as typed.
            if (numberInput.length == 2 && amount > 0) {
                result.add(numberInput to amount)
            }
        }
    }
    return result
}

// Every ordering of the elements, built recursively by removing one element at a time.
private fun <T> permutations(source: Collection<T>): Set<List<T>> {
    // The one empty ordering gives the caller something to append to, so a single element yields
    // one list.
    if (source.isEmpty()) return setOf(emptyList())
    val set = LinkedHashSet<List<T>>()
    for (i in source.indices) {
        // minus drops the first element equal to the chosen one, so with repeated values the
        // remainder still shrinks by one and recursion ends.
        val subList = source.minus(source.elementAt(i))
        for (perm in permutations(subList)) {
            // Appends the chosen element last. The LinkedHashSet drops repeated orderings and
            // keeps insertion order, so [1, 2, 3] yields six lists.
            set.add(perm + source.elementAt(i))
        }
    }
    return set
}
