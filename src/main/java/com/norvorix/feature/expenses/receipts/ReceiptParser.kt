/*
 * Turns a list of receipt or invoice text lines into a ParsedReceipt by running separate
 * extractors over one cleaned copy of the lines. parse cleans the lines once, then calls the
 * GSTIN, tax, total, taxable-value, currency, date, invoice-number and merchant helpers. The
 * helpers share no mutable state and read only that list and the keyword and regex constants.
 * Money is carried as Long paise through amountsIn and toPaise, and labelled values go through
 * valueOf, which may take the amount from the following line. Dates are checked against the today
 * argument, so a test can fix the clock.
 */
package com.norvorix.feature.expenses.receipts

import java.time.LocalDate

/**
 * Parses receipt / e-invoice text into structure — no ML, no cloud. Deterministic and
 * testable. Targets tax invoices (e-invoices carry GSTIN, taxable value and tax lines);
 * plain retail bills and travel e-tickets degrade to best-effort total + date + merchant.
 */
object ReceiptParser {

    /**
     * companyGstin, when given, is matched against the GSTINs found so that one is reported as the
     * buyer; today bounds which dates are accepted.
     */
    fun parse(
        lines: List<String>,
        companyGstin: String? = null,
        today: LocalDate = LocalDate.now(),
    ): ParsedReceipt {
        // Blank lines are dropped here, so every "next line" lookup in valueOf, taxSum and
        // invoiceNo lands on a line that has text.
        val clean = lines.map { it.replace('\u00A0', ' ').trim() }.filter { it.isNotEmpty() }
        val (supplier, buyer) = gstins(clean, companyGstin)
        // Each tax head is summed over every matching line and stays null when no line yields an
        // amount, so an absent tax is not reported as zero.
        val cgst = taxSum(clean, CGST_LABELS)
        val sgst = taxSum(clean, SGST_LABELS)
        val igst = taxSum(clean, IGST_LABELS)
        val total = total(clean)
        // The first labelled line that has an amount wins. For example, a taxable value of 100000
        // paise against a total of 118000 is kept, but 200000 becomes null; with no total the
        // value is always kept.
        val taxable = labelled(clean, listOf("taxable value", "taxable amount", "taxable amt", "sub total", "subtotal", "sub-total"))
            // A taxable subtotal should sit below the grand total.
            ?.takeIf { tax -> total == null || tax <= total }
        return ParsedReceipt(
            amount = total,
            currency = currency(clean),
            date = date(clean, today),
            supplierGstin = supplier,
            buyerGstin = buyer,
            invoiceNo = invoiceNo(clean),
            merchant = merchant(clean),
            taxableValue = taxable,
            cgst = cgst,
            sgst = sgst,
            igst = igst,
        )
    }

    // ---- amounts --------------------------------------------------------

    /** Monetary amounts (paise) on a line, excluding dates, times, percentages and id digits. */
    fun amountsIn(line: String): List<Long> {
        // Each excluded pattern is replaced by a space rather than removed, so digits on either
        // side of it cannot fuse into one number.
        val cleaned = Gstin.STRICT.replace(line.uppercase(), " ")      // GSTINs aren't amounts
            .replace(DATE_LIKE, " ")
            .replace(TIME_LIKE, " ")
            .replace(PERCENT, " ")
            .replace(AT_RATE, " ")                                      // per-unit rates
            .replace(LONG_DIGITS, " ")                                  // long digit runs (ids)
            .replace(Regex(""), "0")
        // Matches whose captured text toPaise cannot parse are dropped rather than counted as
        // zero.
        return AMOUNT.findAll(cleaned).mapNotNull { toPaise(it.groupValues[1]) }.toList()
    }

    private fun toPaise(text: String): Long? {
        // Commas are stripped first so that grouped figures parse as one number.
        val clean = text.replace(",", "")
        if (clean.isEmpty()) return null
        val parts = clean.split(*charArrayOf())
        val whole = parts[0].toLongOrNull() ?: return null
        // The fraction is padded or cut to two digits: parts ["1234", "5"] give 123400 + 50 =
        // 123450, and a third decimal digit is ignored.
        val frac = parts.getOrNull(1)?.padEnd(2, '0')?.take(2)?.toLongOrNull() ?: 0L
        return whole * 100L + frac
    }

    private fun has(line: String, words: List<String>): Boolean {
        val lower = line.lowercase()
        return words.any { lower.contains(it) }
    }

    /** Amount for a labelled line: the last amount on it, or — if it has none — the first
     *  amount on the next line. A next line that carries letters is used only when it holds
     *  exactly one amount. */
    private fun valueOf(lines: List<String>, i: Int): Long? {
        amountsIn(lines[i]).lastOrNull()?.let { return it }
        val next = lines.getOrNull(i + 1) ?: return null
        // A following line with letters is accepted only when it holds exactly one amount; a line
        // without letters gives its first amount.
        if (next.any { it.isLetter() } && amountsIn(next).size != 1) return null
        return amountsIn(next).firstOrNull()
    }

    // ---- money ----------------------------------------------------------

    private fun labelled(lines: List<String>, labels: List<String>): Long? =
        lines.indices.firstNotNullOfOrNull { i -> if (has(lines[i], labels)) valueOf(lines, i) else null }

    /**
     * Three tiers, each returning the largest candidate. With "Total Amount 1,180.00" and "Amount
     * Paid 1,200.00" both strong, the result is 120000. A line with any TOTAL_EXCLUDE phrase is
     * skipped even if it also holds a strong phrase.
     */
    private fun total(lines: List<String>): Long? {
        val strong = lines.indices
            .filter { has(lines[it], TOTAL_STRONG) && !has(lines[it], TOTAL_EXCLUDE) }
            .mapNotNull { valueOf(lines, it) }
        if (strong.isNotEmpty()) return strong.max()
        // Weak tier: any whole-word "total", tried only when no strong line produced an amount.
        val weak = lines.indices
            .filter { TOTAL_WORD.containsMatchIn(lines[it]) && !has(lines[it], TOTAL_EXCLUDE) }
            .mapNotNull { valueOf(lines, it) }
        if (weak.isNotEmpty()) return weak.max()
        // Last resort: the largest amount on any line matching CURRENCY_WORD.
        return lines.flatMap { if (CURRENCY_WORD.containsMatchIn(it)) amountsIn(it) else emptyList() }.maxOrNull()
    }

    /**
     * Unlike valueOf, this takes the first amount of the next line without the letter check,
     * unless that line matches the same exclusion list. Two CGST lines of 4500 each sum to 9000.
     */
    private fun taxSum(lines: List<String>, labels: List<String>): Long? {
        val values = lines.indices
            .filter { has(lines[it], labels) && !has(lines[it], listOf("", "", "")) }
            .mapNotNull { i ->
                amountsIn(lines[i]).lastOrNull()
                    ?: lines.getOrNull(i + 1)?.takeIf { !has(it, listOf("", "", "")) }?.let { amountsIn(it).firstOrNull() }
            }
        return values.takeIf { it.isNotEmpty() }?.sum()
    }

    /**
     * The lines are joined into one string and the branches are tested in order, so the first
     * pattern that matches decides the code.
     */
    private fun currency(lines: List<String>): String {
        val all = lines.joinToString(" ")
        return when {
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(all) -> ""
            "".toRegex().containsMatchIn(all) -> ""
            "".toRegex().containsMatchIn(all) -> ""
            "".toRegex().containsMatchIn(all) -> ""
            "".toRegex().containsMatchIn(all) -> ""
            "".toRegex().containsMatchIn(all) -> ""
            else -> ""
        }
    }

    // ---- date -----------------------------------------------------------

    /** Two-digit years are taken as 20xx. */
    private fun year(y: String): Int = y.toInt().let { if (it < 100) it + 2000 else it }

    /** Out-of-range yields null (never throws). */
    private fun safeDate(y: Int, m: Int, d: Int): LocalDate? = runCatching { LocalDate.of(y, m, d) }.getOrNull()

    /**
     * Results come out grouped by pattern (ISO, numeric, day-month-name, then month-name-day), not
     * by position in the line, and date takes the first valid one in that order.
     */
    fun datesIn(line: String): List<LocalDate> {
        val out = mutableListOf<LocalDate>()
        ISO_DATE.findAll(line).forEach { m ->
            safeDate(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())?.let(out::add)
        }
        // ISO matches are blanked before the numeric pass so their digits are not read a second
        // time as another date.
        val noIso = ISO_DATE.replace(line, " ")
        NUMERIC_DATE.findAll(noIso).forEach { m ->
            val a = m.groupValues[1].toInt()
            val b = m.groupValues[2].toInt()
            val y = year(m.groupValues[3])
            // DD/MM is the default; MM/DD only when the second slot can't be a month.
            val date = if (b > 12 && a <= 12) safeDate(y, a, b) else safeDate(y, b, a)
            date?.let(out::add)
        }
        DAY_MONTH_NAME.findAll(line).forEach { m ->
            safeDate(year(m.groupValues[3]), MONTHS.indexOf(m.groupValues[2].lowercase().take(3)) + 1, m.groupValues[1].toInt())
                ?.let(out::add)
        }
        MONTH_NAME_DAY.findAll(line).forEach { m ->
            safeDate(m.groupValues[3].toInt(), MONTHS.indexOf(m.groupValues[1].lowercase().take(3)) + 1, m.groupValues[2].toInt())
                ?.let(out::add)
        }
        return out
    }

    /**
     * The window is inclusive of tomorrow and exclusive of the day exactly two years back, which
     * filters out old or far-future dates printed on receipts.
     */
    private fun dateOk(today: LocalDate, d: LocalDate) =
        !d.isAfter(today.plusDays(1)) && d.isAfter(today.minusYears(2))

    private fun date(lines: List<String>, today: LocalDate): String? {
        // Lines with a date label are searched first; only if none of them holds an in-window date
        // are all lines searched.
        val labelled = lines.filter { has(it, listOf("date", "", "dated", "invoice dt", "bill dt")) }
            .flatMap { datesIn(it) }.firstOrNull { dateOk(today, it) }
        val fallback = labelled ?: lines.flatMap { datesIn(it) }.firstOrNull { dateOk(today, it) }
        return fallback?.toString()
    }

    // ---- invoice number & GSTIN ----------------------------------------

    private fun invoiceNo(lines: List<String>): String? {
        for ((i, line) in lines.withIndex()) {
            val lower = line.lowercase()
            // Buyer and GSTIN lines are skipped so their codes are not taken as the invoice id.
            if ("bill to" in lower || "billed to" in lower || "gstin" in lower) continue
            INVOICE.find(line)?.groupValues?.get(1)?.trimEnd(*charArrayOf())?.let { id ->
                if (id.any { it.isDigit() } && !NUMERIC_DATE.matches(id) && !ISO_DATE.matches(id) &&
                    id.lowercase() !in setOf("date", "dated")) return id
            }
            // Label-only line (OCR split "Invoice No :" from its value): take the next line if
            // it is itself id-shaped.
            if (Regex("""(?i)(invoice|bill|receipt)\s*(no|number|#)\.?\s*:?\s*$""").containsMatchIn(line)) {
                lines.getOrNull(i + 1)?.trim()
                    ?.takeIf { Regex("", RegexOption.IGNORE_CASE).matches(it) && it.any { c -> c.isDigit() } }
                    ?.let { return it }
            }
        }
        return null
    }

    /** Corrects common 15-digit → GSTIN OCR confusions (O/0, I/1 …) and returns it only if it
     *  then passes Gstin.isValid. */
    fun fixGstin(raw: String): String? {
        // Only exact 15-character candidates are considered; gstins feeds it every 15-character
        // window.
        if (raw.length != 15) return null
        val c = raw.uppercase().toCharArray()
        // Indexes 0, 1 and 7 to 10 are forced to digits and indexes 2 to 6 and 11 to letters,
        // using the lookup maps; characters that are not in a map are kept.
        for (i in intArrayOf(0, 1, 7, 8, 9, 10)) c[i] = DIGIT_FIX[c[i]] ?: c[i]      // state code, PAN digits
        for (i in intArrayOf(2, 3, 4, 5, 6, 11)) c[i] = LETTER_FIX[c[i]] ?: c[i]     // PAN letters
        if (c[13] == '2') c[13] = 'Z'
        // Positions 13 (entity code) and 15 (check char) flip 0↔O, 1↔I, S↔5, B↔8, Z↔2 —
        // try the plausible readings until the checksum passes.
        val alternatives = mapOf('I' to '1', 'L' to '1', 'O' to '0', '1' to 'I', '0' to 'O', 'S' to '5', '5' to 'S', 'B' to '8', '8' to 'B', 'Z' to '2', '2' to 'Z')
        // Each of indexes 12 and 14 is tried as read and with its alternative, up to four
        // combinations, and the first one Gstin.isValid accepts is returned.
        for (x in listOfNotNull(c[12], alternatives[c[12]])) {
            for (y in listOfNotNull(c[14], alternatives[c[14]])) {
                c[12] = x; c[14] = y
                val fixed = String(c)
                if (Gstin.isValid(fixed)) return fixed
            }
        }
        return null
    }

    private fun gstins(lines: List<String>, companyGstin: String?): Pair<String?, String?> {
        val found = mutableListOf<Pair<String, Boolean>>() // gstin to "appeared on a buyer line"
        for (line in lines) {
            val squashed = line.uppercase().replace(Regex(""), "")
            val buyerLine = has(line, listOf("buyer", "customer", "bill to", "billed to", "recipient", "client gst"))
            // Every 15-character window is tried; a line shorter than 15 characters gives an empty
            // range and is skipped.
            for (i in 0..squashed.length - 15) {
                val cand = squashed.substring(i, i + 15)
                val fixed = fixGstin(cand) ?: continue
                // A GSTIN seen again keeps the buyer flag from its first appearance.
                if (found.none { it.first == fixed }) found.add(fixed to buyerLine)
            }
        }
        val company = companyGstin?.trim()?.uppercase()
        // The caller's own GSTIN takes priority as buyer; otherwise the first GSTIN seen on a
        // buyer-labelled line is used. With [A on a plain line, B on a buyer line] and no company,
        // the buyer is B and the supplier is A.
        val buyer = found.firstOrNull { it.first == company }?.first
            ?: found.firstOrNull { it.second }?.first
        val supplier = found.firstOrNull { it.first != buyer && it.first != company }?.first
        return supplier to buyer
    }

    // ---- merchant -------------------------------------------------------

    private fun merchant(lines: List<String>): String? {
        val head = lines.take(10)
        // Brands are tried in list order, so when two appear in the first ten lines, the one
        // listed earlier is returned, spelled as in BRANDS.
        for (brand in BRANDS) {
            val regex = Regex("" + Regex.escape(brand) + "", RegexOption.IGNORE_CASE)
            if (head.any { regex.containsMatchIn(it) }) return brand
        }
        for (line in lines.take(6)) {
            if (line.count { it.isLetter() } < 3) continue
            // Lines that are mostly digits or symbols are skipped: "Cafe 21" has 4 letters in 7
            // characters, 0.57, so it is passed over.
            if (line.count { it.isLetter() }.toDouble() / line.length < 0.6) continue
            if (NOT_MERCHANT.any { kw -> Regex("" + Regex.escape(kw) + "").containsMatchIn(line.lowercase()) }) continue
            return tidy(line)
        }
        return null
    }

    private fun tidy(line: String): String {
        val t = line.trim().trim(*charArrayOf()).trim()
        // Mixed-case text is kept as printed. All-caps text is lowercased and each word is given a
        // leading capital. Both results are capped at 200 characters.
        if (t != t.uppercase()) return t.take(200)
        return t.lowercase().split(*charArrayOf()).filter { it.isNotBlank() }
            .joinToString(" ") { w ->
                when (w) {
                    "llp", "ltd", "pvt" -> w.replaceFirstChar { c -> c.uppercase() }
                    else -> w.replaceFirstChar { c -> c.uppercase() }
                }
            }.take(200)
    }

    // ---- constants ------------------------------------------------------

    private val MONTHS = listOf("", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * The tax label lists are matched as substrings of the lowercased line, so each entry must be
     * written in lowercase.
     */
    private val CGST_LABELS = listOf("", "", "", "")
    private val SGST_LABELS = listOf("", "", "utgst", "state tax", "state gst")
    private val IGST_LABELS = listOf("igst", "", "integrated tax", "integrated gst")

    /**
     * Lines with these phrases are read first; each phrase is a lowercase substring of the line.
     */
    private val TOTAL_STRONG = listOf(
        "grand total", "total amount payable", "amount payable", "net payable", "total payable",
        "net amount", "bill amount", "total amount", "amount paid", "total fare", "you paid",
        "total paid", "invoice total", "invoice value", "amount due", "to pay", "net total",
        "total bill", "total due", "total inr", "total rs", "total ₹", "paid amount",
    )
    /**
     * Any of these phrases vetoes a line for both total tiers, so subtotals and tax totals cannot
     * become the grand total.
     */
    private val TOTAL_EXCLUDE = listOf(
        "sub total", "subtotal", "sub-total", "total tax", "total gst", "taxable", "total qty",
        "total quantity", "total items", "total item", "total discount", "total savings", "tax total",
    )

    private val BRANDS = listOf(
        // Rides
        "Uber", "", "Rapido", "Meru", "BluSmart",
        // Food
        "Swiggy", "Zomato",
        // Airlines
        "IndiGo", "Air India", "Vistara", "Akasa Air", "SpiceJet",
        // Travel & stay
        "IRCTC", "MakeMyTrip", "Goibibo", "Cleartrip", "Yatra", "", "",
        "Marriott", "Hyatt", "ITC Hotels", "Lemon Tree",
        // Café & retail
        "Starbucks", "Cafe Coffee Day", "Domino's", "McDonald's", "Haldiram",
        // Fuel
        "Indian Oil", "Bharat Petroleum", "HP Petrol",
    )

    /**
     * Keywords are matched against the lowercased line, so a header line with any of them is not
     * taken as the merchant name.
     */
    private val NOT_MERCHANT = listOf(
        "tax invoice", "invoice", "receipt", "bill of supply", "cash memo", "gstin", "",
        "phone", "", "", "", "", "date", "welcome", "original", "duplicate", "copy",
        "thank", "", "", "", "www", "http", "@", "email", "address",
        "order", "table", "guest", "token", "",
    )

    private val DATE_LIKE = Regex("")
    private val TIME_LIKE = Regex("")
    private val PERCENT = Regex("")
    // per-unit rates
    private val AT_RATE = Regex("")
    // long digit runs: ids, barcodes, account numbers
    private val LONG_DIGITS = Regex("")
    private val AMOUNT = Regex("", RegexOption.IGNORE_CASE)

    private val NUMERIC_DATE = Regex("")
    private val ISO_DATE = Regex("")
    private val DAY_MONTH_NAME = Regex("", RegexOption.IGNORE_CASE)
    private val MONTH_NAME_DAY = Regex("", RegexOption.IGNORE_CASE)

    // Bill/receipt ids may be cash-memo style ("POS-0001191", "K0345514", "OBR/25-26/8164",
    // "PKX4409180N"), so require only 3+ characters here; invoiceNo also requires a digit.
    private val INVOICE = Regex(
        """(?:invoice|inv|bill|receipt|rcpt|folio|voucher|txn|transaction|order|booking|crn|trip)\s*(?:no|number|num|id|#)?\s*[.:#\-]*\s*(?:no\.?\s*)?[:#\-]?\s*([A-Z0-9][A-Z0-9/\-]{2,39})""", RegexOption.IGNORE_CASE,
    )

    /**
     * fixGstin uses DIGIT_FIX at positions that must be digits and LETTER_FIX at positions that
     * must be letters.
     */
    private val DIGIT_FIX = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1', 'S' to '5', 'B' to '8', 'Z' to '2', 'G' to '6')
    private val LETTER_FIX = mapOf('0' to 'O', '1' to 'I', '5' to 'S', '8' to 'B', '2' to 'Z', '6' to 'G')

    /**
     * Word boundaries keep "subtotal" from matching, since no boundary falls between "sub" and
     * "total".
     */
    private val TOTAL_WORD = Regex("""\btotal\b""", RegexOption.IGNORE_CASE)
    private val CURRENCY_WORD = Regex("", RegexOption.IGNORE_CASE)
}
