package com.rennerex.bavua

/** An ISO-8601 duration: a count of period units. */
data class BillingPeriod(val count: Int, val unit: PeriodUnit) {
    /** This period's length, in days. */
    val days: Double get() = count * unit.days

    /** This period scaled to cover `cycles` of itself. */
    fun times(cycles: Int): BillingPeriod = BillingPeriod(count * cycles, unit)

    companion object {
        // The leading [1-9] rejects zero and leading-zero counts such as P0D or P01W; the unit
        // letter must be uppercase.
        private val ISO_8601 = Regex("""P([1-9]\d*)([DWMY])""")

        /** Parse a positive "P<n><unit>" duration (P2W, P1M, P3D, P1Y); null when off-grammar. */
        fun parse(text: String): BillingPeriod? {
            val (number, unit) = ISO_8601.matchEntire(text)?.destructured ?: return null
            // The regex allows any number of digits, so a count beyond Int range, such as
            // P99999999999D, fails here and returns null.
            val count = number.toIntOrNull() ?: return null
            // The regex admits only D, W, M or Y, so else means Y.
            val resolved = when (unit) {
                "D" -> PeriodUnit.DAY
                "W" -> PeriodUnit.WEEK
                "M" -> PeriodUnit.MONTH
                else -> PeriodUnit.YEAR
            }
            return BillingPeriod(count, resolved)
        }
    }
}
