package app.card

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import dalmelia.cardinfo.BackCardInfo
import dalmelia.cardinfo.FrontCardInfo

/**
 * Turns a bitmap of a card's front or back into FrontCardInfo or BackCardInfo. Both entry points
 * run the same text recognizer asynchronously and hand the result to a callback. The front is
 * parsed from labelled lines with whole-text fallbacks. The back is parsed from an ID pattern, a
 * name line and the machine-readable rows.
 */
class CardInfoExtractor {

    /**
     * One Latin-script recognizer client serves every call to recognizeFront and recognizeBack.
     */
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * The pattern is dd mm yyyy with an optional single "/", space, "." or "-" between groups. It
     * does not match inside a longer run of digits, such as an ID number, and does not check day
     * or month ranges.
     */
    private val datePattern = """(?<!\d)\d{2}[/\s.-]?\d{2}[/\s.-]?\d{4}(?!\d)""".toRegex()
    /**
     * Case-sensitive: "GHA", nine digits, then one digit, with one optional "-" or whitespace
     * allowed in each gap. So "GHA-123456789-0", "GHA 1234567890" and "GHA1234567890" all match,
     * but a lower-case "gha" does not.
     */
    private val idPattern = """GHA[-\s]?\d{9}[-\s]?\d""".toRegex()

    /**
     * The work finishes in the recognizer's Task listeners after this method has returned.
     * onResult gets the parsed fields, or a default FrontCardInfo if recognition fails.
     */
    fun recognizeFront(bitmap: Bitmap, onResult: (FrontCardInfo) -> Unit) {
        // Rotation 0 means the bitmap is read as it stands, so it should already be upright.
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { visionText: Text ->
                parseFrontText(visionText, onResult)
            }
            .addOnFailureListener { e: Exception ->
                Log.e("CardInfoExtractor", "Text recognition failed: ${e.message}", e)
                onResult(FrontCardInfo())
            }
    }

    /**
     * frontInfo is rebuilt with copy at each find, so a later find replaces an earlier one. Fields
     * never found keep FrontCardInfo's initial values, which the fallbacks below test with
     * isEmpty.
     */
    private fun parseFrontText(visionText: Text, onResult: (FrontCardInfo) -> Unit) {
        var frontInfo = FrontCardInfo()

        Log.d("CardInfoExtractor", "Detected text: ${visionText.text}")

        val fullText = visionText.text
        val lines: List<String> = fullText.split("\n")

        // Every line except the last is read as a possible label, with the following line as the
        // candidate value. The first matching branch of the when wins, and a later line can
        // overwrite a field found earlier.
        for (i in 0 until lines.size - 1) {
            val line = lines[i].trim()
            val nextLine: String = if (i + 1 < lines.size) lines[i + 1].trim() else ""

            // "sur" also matches inside "surname", and each name branch excludes lines naming the
            // other field. So a combined "Surname / First names" label matches neither branch and
            // falls through to the later ones.
            when {
                (line.contains("surname", ignoreCase = true) || line.contains("sur", ignoreCase = true)) &&
                        !line.contains("first", ignoreCase = true) -> {
                    // The value line is rejected if it looks like a label itself (see
                    // containsLabel). This keeps a missing value from pulling the next label in as
                    // a name.
                    if (nextLine.isNotBlank() && !containsLabel(nextLine)) {
                        frontInfo = frontInfo.copy(surname = nextLine)
                        Log.d("CardInfoExtractor", "Found surname: $nextLine")
                    }
                }

                (line.contains("first", ignoreCase = true) || line.contains("prenom", ignoreCase = true)) &&
                        !line.contains("surname", ignoreCase = true) -> {
                    if (nextLine.isNotBlank() && !containsLabel(nextLine)) {
                        frontInfo = frontInfo.copy(firstname = nextLine)
                        Log.d("CardInfoExtractor", "Found firstname: $nextLine")
                    }
                }

                // A date on the label line itself is preferred. Otherwise the next line is tried,
                // first with datePattern and then by collecting its digits. So "12 - 03 - 1985",
                // which datePattern misses because it allows only one separator character, still
                // becomes "12/03/1985".
                line.contains("birth", ignoreCase = true) || line.contains("naissance", ignoreCase = true) -> {
                    val dateMatch = datePattern.find(line)?.value
                    if (dateMatch != null) {
                        frontInfo = frontInfo.copy(dateOfBirth = normalizeDate(dateMatch))
                    } else if (nextLine.isNotBlank() && !containsLabel(nextLine)) {
                        val nextLineDate = datePattern.find(nextLine)?.value
                        if (nextLineDate != null) {
                            frontInfo = frontInfo.copy(dateOfBirth = normalizeDate(nextLineDate))
                        } else if (nextLine.contains(Regex("\\d"))) {
                            // digitsToDate returns "" unless exactly eight digits remain, so
                            // "12/03/85" leaves dateOfBirth unchanged.
                            val normalized = digitsToDate(nextLine)
                            if (normalized.isNotEmpty()) {
                                frontInfo = frontInfo.copy(dateOfBirth = normalized)
                            }
                        }
                    }
                }

                // Same three-step search as the birth branch, but writing dateOfExpiry.
                line.contains("expiry", ignoreCase = true) || line.contains("expiration", ignoreCase = true) -> {
                    val dateMatch = datePattern.find(line)?.value
                    if (dateMatch != null) {
                        frontInfo = frontInfo.copy(dateOfExpiry = normalizeDate(dateMatch))
                    } else if (nextLine.isNotBlank() && !containsLabel(nextLine)) {
                        val nextLineDate = datePattern.find(nextLine)?.value
                        if (nextLineDate != null) {
                            frontInfo = frontInfo.copy(dateOfExpiry = normalizeDate(nextLineDate))
                        } else if (nextLine.contains(Regex("\\d"))) {
                            val normalized = digitsToDate(nextLine)
                            if (normalized.isNotEmpty()) {
                                frontInfo = frontInfo.copy(dateOfExpiry = normalized)
                            }
                        }
                    }
                }

                (line.contains("id", ignoreCase = true) && (line.contains("number", ignoreCase = true) || line.contains("nuber", ignoreCase = true))) -> {
                    // Reached for lines holding "id" together with "number" or "nuber". An ID on
                    // the label line wins over one on the next line.
                    val internalIdMatch = idPattern.find(line)?.value
                    if (internalIdMatch != null) {
                        frontInfo = frontInfo.copy(personalIdNumber = formatGhanaId(internalIdMatch))
                    } else if (nextLine.isNotBlank() && !containsLabel(nextLine)) {
                        val nextLineId = idPattern.find(nextLine)?.value
                        if (nextLineId != null) {
                            frontInfo = frontInfo.copy(personalIdNumber = formatGhanaId(nextLineId))
                        } else if (nextLine.matches(Regex("^[A-Z0-9\\s-]+$")) && nextLine.length > 5) {
                            frontInfo = frontInfo.copy(personalIdNumber = nextLine.trim())
                        }
                    }
                }
            }
        }

        // When no labelled ID was found, the first GHA-form ID anywhere in the text is used.
        if (frontInfo.personalIdNumber.isEmpty()) {
            val idMatch = idPattern.find(fullText)?.value
            if (idMatch != null) {
                frontInfo = frontInfo.copy(personalIdNumber = formatGhanaId(idMatch))
                Log.d("CardInfoExtractor", "Found Personal ID in full text: $idMatch")
            }
        }

        // Position-based fallback: dates are taken in reading order. The first fills an empty
        // dateOfBirth and the second fills an empty dateOfExpiry, whatever the labelled search
        // already found.
        if (frontInfo.dateOfBirth.isEmpty() || frontInfo.dateOfExpiry.isEmpty()) {
            // Only candidates that normalise to dd/mm/yyyy survive. "0102-1990" matches
            // datePattern, but having no "/" and nine characters it normalises to "0102/1990",
            // which the filter drops.
            val allDates: List<String> = datePattern.findAll(fullText)
                .map { normalizeDate(it.value) }
                .filter { it.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) }
                .toList()

            if (allDates.isNotEmpty()) {
                if (frontInfo.dateOfBirth.isEmpty() && allDates.isNotEmpty()) {
                    frontInfo = frontInfo.copy(dateOfBirth = allDates[0])
                    Log.d("CardInfoExtractor", "Found DOB from sequential dates: ${allDates[0]}")
                }
                if (frontInfo.dateOfExpiry.isEmpty() && allDates.size > 1) {
                    frontInfo = frontInfo.copy(dateOfExpiry = allDates[1])
                    Log.d("CardInfoExtractor", "Found expiry from sequential dates: ${allDates[1]}")
                }
            }
        }

        Log.d("CardInfoExtractor", "Extracted front info: $frontInfo")
        onResult(frontInfo)
    }

    /**
     * Same asynchronous pattern as recognizeFront; on failure onResult gets a default
     * BackCardInfo.
     */
    fun recognizeBack(bitmap: Bitmap, onResult: (BackCardInfo) -> Unit) {
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { visionText: Text ->
                var backInfo = BackCardInfo()

                Log.d("CardInfoExtractor", "Back card text: ${visionText.text}")

                val text = visionText.text
                // idNumber stores this match formatted, while mrzPersonalNumber further down
                // stores the raw match. The two can therefore differ in spacing and dashes.
                val idNumberMatch = idPattern.find(text)
                if (idNumberMatch != null) {
                    backInfo = backInfo.copy(idNumber = formatGhanaId(idNumberMatch.value))
                    Log.d("CardInfoExtractor", "Found ID number: ${idNumberMatch.value}")
                }

                // The recognizer's blocks are flattened into one list of lines, in block order,
                // for the name search and parseMrz.
                val allLines = ArrayList<Text.Line>()
                for (block in visionText.textBlocks) {
                    allLines.addAll(block.lines)
                }

                for (line in allLines) {
                    val lineText = line.text
                    // Given names are joined with each single "<" read as a space. For example,
                    // "MENSAH<<KOFI<AMA<<<" gives "KOFI AMA MENSAH", as extractName does. Only the
                    // first matching line is used.
                    if (lineText.contains("<<") && lineText.matches(Regex("[A-Z<]+"))) {
                        // Only the text between the first and second "<<" counts as given names.
                        // So "MENSAH<<KOFI<<AMA" gives "KOFI MENSAH" here, while extractName would
                        // include AMA.
                        val parts = lineText.split("<<")
                        if (parts.size >= 2) {
                            val surname = parts[0].trim()
                            val givenNames = parts[1].replace("<", " ").trim()

                            if (surname.isNotEmpty() && givenNames.isNotEmpty()) {
                                val fullName = "$givenNames $surname"
                                backInfo = backInfo.copy(name = fullName)
                                Log.d("CardInfoExtractor", "Found name: $fullName")
                                // The search stops at the first line giving both a surname and
                                // given names. A matching line lacking either lets the search go
                                // on.
                                break
                            }
                        }
                    }
                }

                // parseMrz reads candidate rows both from the flattened lines and from the
                // newline-split full text.
                val mrzData = parseMrz(text, allLines)

                // MRZ fields that parseMrz could not fill keep MRZData's initial values.
                // mrzFullName comes from a separate search than name above, so the two may differ.
                backInfo = backInfo.copy(
                    mrzFullName = mrzData.fullName,
                    mrzDocumentNumber = mrzData.documentNumber,
                    mrzDateOfBirth = mrzData.dateOfBirth,
                    mrzDateOfExpiry = mrzData.dateOfExpiry,
                    mrzSex = mrzData.sex,
                    mrzPersonalNumber = idNumberMatch?.value ?: "",
                    mrzNationality = mrzData.nationality,
                    mrzRawLines = mrzData.rawLines
                )

                Log.d("CardInfoExtractor", "Extracted back info with MRZ: $backInfo")
                onResult(backInfo)
            }
            .addOnFailureListener { e: Exception ->
                Log.e("CardInfoExtractor", "Text recognition failed: ${e.message}", e)
                onResult(BackCardInfo())
            }
    }

    /**
     * Exceptions inside are logged, and whatever fields were set before the failure are returned.
     */
    private fun parseMrz(text: String, lines: ArrayList<Text.Line>): MRZData {
        val mrzData = MRZData()

        try {
            val uniqueMrzLines = ArrayList<String>()

            for (line in lines) {
                // Rows are trimmed and upper-cased before the test, matching how full-text rows
                // are cleaned below for the contains comparison.
                val lineText = line.text.trim().uppercase()
                if (isMrzLine(lineText)) {
                    uniqueMrzLines.add(lineText)
                    Log.d("CardInfoExtractor", "Potential MRZ line: $lineText")
                }
            }

            // A full-text row equal to a row already collected is not added again.
            for (fullTextLine in text.split("\n")) {
                val cleanLine = fullTextLine.trim().uppercase()
                if (isMrzLine(cleanLine) && !uniqueMrzLines.contains(cleanLine)) {
                    uniqueMrzLines.add(cleanLine)
                    Log.d("CardInfoExtractor", "Additional MRZ line: $cleanLine")
                }
            }

            // rawLines keeps every candidate, including ones collectMrzLines ignores. For example,
            // a "GHA-123456789-0" ID line passes isMrzLine only because it holds "GHA".
            mrzData.rawLines = uniqueMrzLines

            val mrzTextLines = collectMrzLines(uniqueMrzLines)

            // At least two of the three row kinds must be present. Each kind is then found again
            // below by content, not by its position in the list.
            if (mrzTextLines.size >= 2) {
                Log.d("CardInfoExtractor", "Processing ${mrzTextLines.size} MRZ lines...")

                // The document row holds "GHA" and starts with "I" or contains "IKGHA". The
                // personal row starts with digits, so it fails this test unless it contains
                // "IKGHA".
                val docLine = mrzTextLines.firstOrNull {
                    it.contains("GHA") && (it.startsWith("I") || it.contains("IKGHA"))
                }
                if (docLine != null) {
                    val cleanedLine = docLine.replace(" ", "")
                    Log.d("CardInfoExtractor", "extractMRZData: $cleanedLine")
                    mrzData.documentNumber = extractDocumentNumber(cleanedLine.trim())
                }

                // This test needs exactly seven digits on each side of the sex letter, which is
                // stricter than collectMrzLines, where six also pass. A six-digit row is collected
                // but not parsed here.
                val personalLine = mrzTextLines.firstOrNull {
                    it.cleanLine().matches(Regex("\\d{7}[MF]\\d{7}GHA.*"))
                }
                if (personalLine != null) {
                    val personalData = parsePersonalData(personalLine)
                    mrzData.dateOfBirth = personalData.dateOfBirth
                    mrzData.dateOfExpiry = personalData.dateOfExpiry
                    mrzData.sex = personalData.sex
                    mrzData.nationality = personalData.nationality
                }

                // The name row is the first with "<<" and without "GHA".
                val nameLine = mrzTextLines.firstOrNull { it.contains("<<") && !it.contains("GHA") }
                if (nameLine != null) {
                    mrzData.fullName = extractName(nameLine)
                }
            } else {
                Log.w("CardInfoExtractor", "Insufficient MRZ lines found: ${mrzTextLines.size}")
            }

        } catch (e: Exception) {
            Log.e("CardInfoExtractor", "Error parsing MRZ data: ${e.message}", e)
        }

        Log.d(
            "CardInfoExtractor",
            "Final MRZ Data: Name=${mrzData.fullName}, DOB=${mrzData.dateOfBirth}, " +
                    "Expiry=${mrzData.dateOfExpiry}, Sex=${mrzData.sex}, Doc=${mrzData.documentNumber}"
        )

        return mrzData
    }

    /**
     * Any row of ten or more characters qualifies if it holds "<" or "GHA", or starts with six or
     * seven digits, "M" or "F", and six or seven more digits.
     */
    private fun isMrzLine(line: String): Boolean {
        if (line.length < 10) return false
        return line.contains("<") ||
                line.contains("GHA") ||
                line.contains("IKGHA") ||
                line.contains("I<GHA") ||
                line.matches(Regex("\\d{6,7}[MF]\\d{6,7}.*"))
    }

    /**
     * Picks at most three rows, one per kind, in the fixed order document, personal data, name. A
     * kind with no match is simply absent, so the list size counts the kinds found.
     */
    private fun collectMrzLines(lines: ArrayList<String>): ArrayList<String> {
        val mrzLines = ArrayList<String>()

        lines.firstOrNull { it.contains("GHA") && (it.startsWith("I") || it.contains("IKGHA")) }
            ?.let(mrzLines::add)

        lines.firstOrNull { it.cleanLine().matches(Regex("\\d{6,7}[MF]\\d{6,7}GHA.*")) }
            ?.let(mrzLines::add)

        lines.firstOrNull { it.contains("<<") && !it.contains("GHA") }
            ?.let(mrzLines::add)

        return mrzLines
    }

    /**
     * After cleanLine joins the fields, this takes the first nine characters of the first run of
     * nine or more letters or digits following "GHA". For example, "I<GHAAB1234567<<<" cleans to
     * "IGHAAB1234567" and gives "AB1234567". Returns "" when there is no such run, or on an
     * exception.
     */
    private fun extractDocumentNumber(line: String): String {
        return try {
            Log.d("CardInfoExtractor", "Processing document line: $line")

            val cleanedLine = line.cleanLine()
            Log.d("CardInfoExtractor", "Cleaned document line: $cleanedLine")

            val ghaPattern = "GHA([A-Z0-9]{9,})".toRegex()
            val match = ghaPattern.find(cleanedLine) ?: return ""

            val docNumber = match.groupValues[1].take(9)

            if (docNumber.matches(Regex("[A-Z]{2}\\d{7}"))) {
                Log.d("CardInfoExtractor", "Extracted document number: $docNumber")
            } else if (docNumber.length >= 8) {
                Log.d("CardInfoExtractor", "Extracted document number (flexible): $docNumber")
            } else {
                return ""
            }

            docNumber

        } catch (e: Exception) {
            Log.e("CardInfoExtractor", "Error extracting document number from: $line", e)
            ""
        }
    }

    /**
     * Reads fields by fixed offsets in the cleaned row. "9001015M3001012GHA<<<" gives DOB "900101"
     * as "01/01/1990", sex "M", and expiry "300101" as "01/01/2030". The seventh digit of each
     * group (offsets 6 and 14) is not read, and a row failing the pattern leaves every field at
     * its initial value.
     */
    private fun parsePersonalData(line: String): PersonalData {
        val personalData = PersonalData()

        try {
            Log.d("CardInfoExtractor", "Processing personal data line: $line")

            val cleanLine = line.cleanLine()
            Log.d("CardInfoExtractor", "Cleaned personal data line: $cleanLine")

            val pattern = "(\\d{7})([MF])(\\d{7})GHA.*"
            val matches = cleanLine.matches(Regex(pattern))

            if (matches) {
                val dobRaw = cleanLine.substring(0, 6)
                personalData.dateOfBirth = formatMrzDate(dobRaw, true)
                Log.d("CardInfoExtractor", "Extracted DOB: ${personalData.dateOfBirth} from $dobRaw")

                // Offset 7 holds the sex letter because the first group has seven digits.
                val sexCandidate = cleanLine.substring(7, 8)
                if (sexCandidate in listOf("M", "F")) {
                    personalData.sex = sexCandidate
                    Log.d("CardInfoExtractor", "Extracted sex: $sexCandidate")
                }

                val expiryRaw = cleanLine.substring(8, 14)
                personalData.dateOfExpiry = formatMrzDate(expiryRaw, false)
                Log.d("CardInfoExtractor", "Extracted expiry: ${personalData.dateOfExpiry} from $expiryRaw")

                // Nationality is set rather than read, because the pattern already required "GHA"
                // after the digits.
                personalData.nationality = "GHA"
                Log.d("CardInfoExtractor", "Set nationality: GHA")
            }

        } catch (e: Exception) {
            Log.e("CardInfoExtractor", "Error extracting personal data from: $line", e)
        }

        return personalData
    }

    /**
     * Every "<<"-separated part after the surname contributes, each one split again on single "<".
     * So "ASANTE<<YAW<<AKOSUA<" gives "YAW AKOSUA ASANTE". Returns "" if either side ends up
     * empty, or on an exception.
     */
    private fun extractName(line: String): String {
        return try {
            Log.d("CardInfoExtractor", "Processing name line: $line")

            if (!line.contains("<<")) return ""

            // Runs of four or more "<" leave empty pieces, which are dropped. So a line starting
            // with "<<" takes its first non-empty piece as the surname.
            val names = line.split("<<").filter { it.isNotEmpty() }
            if (names.size < 2) return ""

            // cleanLine also drops inner whitespace, so a space read inside a surname disappears.
            val surname = names[0].cleanLine().trim()
            Log.d("CardInfoExtractor", "Extracted surname: '$surname'")

            val givenNames = mutableListOf<String>()
            for (i in 1 until names.size) {
                val part = names[i]
                if (part.isEmpty()) continue

                if (part.contains("<")) {
                    val subParts = part.split("<").filter { it.isNotEmpty() }
                    subParts.forEach { subPart ->
                        val cleaned = subPart.cleanLine().trim()
                        if (cleaned.isNotEmpty()) {
                            givenNames.add(cleaned)
                        }
                    }
                } else {
                    val cleaned = part.cleanLine().trim()
                    if (cleaned.isNotEmpty()) {
                        givenNames.add(cleaned)
                    }
                }
            }

            val givenNamesStr = givenNames.joinToString(" ")
            Log.d("CardInfoExtractor", "Extracted given names: '$givenNamesStr'")

            if (surname.isNotEmpty() && givenNamesStr.isNotEmpty()) "$givenNamesStr $surname".also { fullName ->
                Log.d("CardInfoExtractor", "Final extracted name: '$fullName'")
            } else ""

        } catch (e: Exception) {
            Log.e("CardInfoExtractor", "Error extracting name from: $line", e)
            ""
        }
    }

    /**
     * Removes "<", ">", the guillemets « and », and all whitespace, leaving MRZ fields run
     * together: "AB12 34567<<" becomes "AB1234567".
     */
    private fun String.cleanLine(): String =
        this.replace("[<>\u00AB\u00BB\\s]".toRegex(), "").trim()

    /**
     * Turns YYMMDD into dd/mm/yyyy without range checks. "310515" gives "15/05/1931" as a birth
     * date and "15/05/2031" as an expiry. Anything but six digits gives "".
     */
    private fun formatMrzDate(dateStr: String, isBirthDate: Boolean): String {
        if (dateStr.length != 6 || !dateStr.matches(Regex("\\d{6}"))) {
            return ""
        }

        return try {
            val year = dateStr.substring(0, 2).toInt()
            val month = dateStr.substring(2, 4)
            val day = dateStr.substring(4, 6)

            // Two-digit MRZ years: birth dates pivot at 30, expiry dates at 50
            val fullYear = when {
                isBirthDate -> if (year <= 30) year + 2000 else year + 1900
                else -> if (year <= 50) year + 2000 else year + 1900
            }

            "$day/$month/$fullYear"
        } catch (e: Exception) {
            Log.e("CardInfoExtractor", "Error formatting MRZ date: $dateStr", e)
            ""
        }
    }

    /**
     * A label matches at the start of a word, so "Firstnames" holds the label "first" while a
     * name such as "DAVID" or "ANOMAH" holds none.
     */
    private fun containsLabel(text: String): Boolean {
        // Matching is anchored only at the start of a word, so "name" also hits "names" and "date"
        // hits "dates".
        val labels = listOf("surname", "nom", "first", "name", "prenom", "birth", "expiry",
            "number", "national", "id", "date", "sex", "sexe", "nationality", "gender", "naissance")
        return labels.any { Regex("\\b$it", RegexOption.IGNORE_CASE).containsMatchIn(text) }
    }

    /**
     * Eight characters with no "/" are split 2/2/4 as they stand, so "01021990" gives
     * "01/02/1990". Otherwise each whitespace, "." or "-" becomes "/", so "01.02.1990" gives
     * "01/02/1990".
     */
    private fun normalizeDate(date: String): String {
        if (!date.contains("/") && date.length == 8) {
            return "${date.substring(0, 2)}/${date.substring(2, 4)}/${date.substring(4)}"
        }
        return date.replace(Regex("[\\s.-]"), "/")
    }

    /**
     * Keeps only the digits and accepts exactly eight, read as ddmmyyyy; any other count yields
     * "".
     */
    private fun digitsToDate(text: String): String {
        val digits = text.replace(Regex("\\D"), "")
        if (digits.length == 8) {
            return "${digits.substring(0, 2)}/${digits.substring(2, 4)}/${digits.substring(4)}"
        }
        return ""
    }

    /**
     * Whitespace is removed, and a dash-free ID with exactly ten digits after "GHA" is rebuilt, so
     * "GHA 1234567890" gives "GHA-123456789-0". Any other input, such as "GHA-123456789 0", is
     * returned exactly as given, spaces included.
     */
    private fun formatGhanaId(id: String): String {
        val cleanId = id.replace(Regex("\\s"), "")
        if (cleanId.contains("GHA") && !cleanId.contains("-")) {
            val digits = cleanId.replace("GHA", "")
            if (digits.length == 10) {
                return "GHA-${digits.substring(0, 9)}-${digits.substring(9)}"
            }
        }
        return id
    }
}
