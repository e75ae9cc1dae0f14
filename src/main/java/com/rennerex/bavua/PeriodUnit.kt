package com.rennerex.bavua

/** Calendar unit of a period, with its average length in days. */
enum class PeriodUnit(val days: Double) {
    /**
     * These are averages, so 12 MONTHs equal one YEAR: 12 × 30.4375 = 365.25.
     */
    DAY(1.0),
    WEEK(7.0),
    // 365.25/12: the average month.
    MONTH(30.4375),
    // Average year, leap years included.
    YEAR(365.25)
}
