package app.card

import android.graphics.Bitmap
import dalmelia.cardinfo.BackCardInfo
import dalmelia.cardinfo.FrontCardInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Cards

@RunWith(RobolectricTestRunner::class)
class CardReadingRulesTest {

    private val extractor = CardInfoExtractor()

    private fun front(bitmap: Bitmap): FrontCardInfo {
        var info: FrontCardInfo? = null
        extractor.recognizeFront(bitmap) { info = it }
        Cards.waitUntil { info != null }
        return info!!
    }

    private fun back(bitmap: Bitmap): BackCardInfo {
        var info: BackCardInfo? = null
        extractor.recognizeBack(bitmap) { info = it }
        Cards.waitUntil { info != null }
        return info!!.copy(mrzRawLines = emptyList())
    }

    @Test
    fun frontLabelsAndTheirFallbacks() {
        // An empty field (a label right after a label), a date on its label's line, a date read
        // from bare digits, and an ID found anywhere in the text
        assertEquals(
            FrontCardInfo(firstname = "KOFI", dateOfBirth = "12/03/1990", dateOfExpiry = "01/01/2030", personalIdNumber = "GHA-123456789-5"),
            front(Cards.text("Surname/Nom", "Firstnames/Prenoms", "KOFI", "Date of Birth 12.03.1990",
                "Date of Expiry", "01 / 01 / 2030", "GHA 123456789 5"))
        )
        // Another ID shape under its label; unlabelled dates taken in order, birth first
        assertEquals(
            FrontCardInfo(dateOfBirth = "12/03/1990", dateOfExpiry = "01/01/2030", personalIdNumber = "AB1234567"),
            front(Cards.text("Personal ID Number", "AB1234567", "12/03/1990", "01/01/2030", "ACCRA"))
        )
        // Names holding a label inside them ("nom", "id") are values; an ID's digits are no date
        assertEquals(
            FrontCardInfo("ANOMAH", "DAVID", "12/03/1990", "01/01/2030", "GHA-123456789-0"),
            front(Cards.text("Surname/Nom", "ANOMAH", "Firstnames/Prenoms", "DAVID", "GHA-123456789-0", "12/03/1990", "01/01/2030"))
        )
    }

    @Test
    fun mrzLines() {
        assertEquals(
            BackCardInfo(
                idNumber = "GHA-123456789-0", name = "KOFI AMA MENSAH", mrzFullName = "KOFI AMA MENSAH",
                mrzDocumentNumber = "AB1234567", mrzDateOfBirth = "01/01/1931", mrzDateOfExpiry = "31/12/1951",
                mrzSex = "F", mrzPersonalNumber = "GHA-123456789-0", mrzNationality = "GHA"
            ),
            back(Cards.text("GHA-123456789-0", "IDGHAAB12345670<<<<<<<<<<<<<<<", "3101017F5112315GHA<<<<<<<<<<<0",
                "MENSAH<<KOFI<AMA<<<<<<<<<<<<<<"))
        )
        // One MRZ line is not enough to read the zone; the plain name rule still applies
        assertEquals(BackCardInfo(name = "AMA SERWAA OWUSU"), back(Cards.text("OWUSU<<AMA<SERWAA<<<<<<<<<<<<<")))
    }

    @Test
    fun mergePrefersTheBacksMrz() {
        val front = FrontCardInfo("MENSAH", "KOFI", "01/02/2000", "01/02/2035", "GHA-000000000-1", "photo")
        val back = BackCardInfo(
            idNumber = "GHA-222222222-2", name = "AMA MENSAH", mrzFullName = " KOFI AMA MENSAH ",
            mrzDocumentNumber = "AB1234567", mrzDateOfBirth = "12/03/1990", mrzDateOfExpiry = "01/01/2030",
            mrzSex = "M", mrzPersonalNumber = "GHA-111111111-1", mrzNationality = "GHA"
        )
        val merged = DataMerger.merge(front, back, 42)
        assertEquals(
            listOf("KOFI AMA MENSAH", "GHA", "12/03/1990", "GHA-111111111-1", "M", "AB1234567", "01/01/2030", "photo"),
            listOf(merged.fullName, merged.nationality, merged.dateOfBirth, merged.personalIdNumber, merged.sex,
                merged.documentNumber, merged.expiryDate, merged.passportPhotoBase64)
        )
        assertEquals(42L, merged.processingTimeMs)
        assertEquals(1.0f, merged.confidence)

        // Missing or malformed MRZ values fall back in order; a sex other than M or F is dropped
        val thin = back.copy(mrzFullName = "", mrzPersonalNumber = "", mrzNationality = "", mrzDateOfBirth = "1990-03-12",
            mrzDateOfExpiry = "", mrzSex = "X", mrzDocumentNumber = "")
        val fallback = DataMerger.merge(front, thin, 0)
        assertEquals(
            listOf("KOFI MENSAH", "GHA", "01/02/2000", "GHA-222222222-2", "", "", "01/02/2035"),
            listOf(fallback.fullName, fallback.nationality, fallback.dateOfBirth, fallback.personalIdNumber,
                fallback.sex, fallback.documentNumber, fallback.expiryDate)
        )
        assertEquals("AMA MENSAH", DataMerger.buildName(front.copy(surname = ""), thin))
        assertEquals("GHA-000000000-1", DataMerger.merge(front, thin.copy(idNumber = ""), 0).personalIdNumber)
    }
}
