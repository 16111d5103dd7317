/*
 * Runs CopyLogic.parse on sample bet text and checks the numbers and amounts it yields: r and @
 * give every ordering of the digits, each Burmese keyword form expands to its count and digit
 * pattern, and junk lines, Burmese digits, several pairs on one line and invalid lines are sorted
 * apart.
 */
package com.synerel.two_d_online.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CopyLogicTest {
    /**
     * Number strings of the raw items in parse order; tests sort them where order is not what they
     * check.
     */
    private fun numbers(text: String) = CopyLogic.parse(text).rawItems.map { it.number }

    @Test
    fun rAndAtGiveEveryOrderingAndTwoAmountsSplitTheBaseFromTheRest() {
        assertEquals(listOf("123", "132", "213", "231", "312", "321"), numbers("123r100").sorted())
        assertEquals(numbers("123r100"), numbers("123@100"))
        assertEquals(listOf("112", "121", "211"), numbers("112 R 50").sorted())
        val twoAmounts = CopyLogic.parse("123 20r10").rawItems
        assertEquals("123" to 20, twoAmounts.first().let { it.number to it.amount })
        // The first item keeps 20 for 123 itself, and the five other orderings of 123 get 10 each.
        assertEquals(List(5) { 10 }, twoAmounts.drop(1).map { it.amount })
    }

    @Test
    fun eachKeywordFormExpandsToItsNumbers() {
        val cases = mapOf(
            "4ဘရိတ် = 1000" to 100, "ထွိုင် 500" to 10, "ရာပြည့် 200" to 9, "ရှေ့ပူး 100" to 100, "နောက်ပူး 100" to 100,
            "အခွ 100" to 100, "5အပါ 100" to 271, "3ထိပ် 100" to 100, "3လယ် 100" to 100, "3နောက် 100" to 100,
            "12ရှေ့စီးရီး 100" to 10, "12လယ်စီးရီး 100" to 10, "12နောက်စီးရီး 100" to 10
        )
        // The case text doubles as the failure message, so a failure names the form whose count is
        // wrong.
        cases.forEach { (text, count) -> assertEquals(text, count, numbers(text).size) }
        assertTrue(numbers("4ဘရိတ် = 1000").all { n -> n.sumOf { it.digitToInt() } % 10 == 4 })
        assertEquals((1..9).map { "${it}00" }, numbers("ရာပြည့် 200"))
        assertTrue(numbers("3လယ် 100").all { it[1] == '3' } && numbers("3နောက် 100").all { it[2] == '3' })
        assertEquals((0..9).map { "${it}12" }, numbers("12ရှေ့စီးရီး 100"))
        assertEquals((0..9).map { "1${it}2" }, numbers("12လယ်စီးရီး 100"))
        assertEquals((0..9).map { "12$it" }, numbers("12နောက်စီးရီး 100"))
    }

    @Test
    fun burmeseDigitsJunkLinesGroupsAndInvalidLines() {
        // The Total line becomes neither an item nor an invalid line, the two-digit 12 100 is
        // invalid, and the total of 800 counts only accepted items.
        val result = CopyLogic.parse("Total: 999\n၁၂၃ ၅၀၀\n456 100  789 200\n12 100\nhello")
        assertEquals(listOf("123" to 500, "456" to 100, "789" to 200), result.rawItems.map { it.number to it.amount })
        assertEquals(listOf("12 100", "hello"), result.invalidLines)
        assertEquals(800, result.total)
        assertEquals("456 100", result.rawItems[1].originalText)
    }
}
