/*
 * Combines text fields read from the front and back of a card into one DalmeLiaData record. For
 * each field, merge takes the first non-blank candidate in a fixed priority order, mostly
 * back-side MRZ values first, then other back or front values, then a default. Dates must also
 * match the dd/dd/dddd pattern. Confidence is always 1.0.
 */
package app.card;

import android.util.Log;

import com.dallefen.ghanacardsdk.model.DalmeLiaData;

import dalmelia.cardinfo.BackCardInfo;
import dalmelia.cardinfo.FrontCardInfo;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DataMerger {

    public static DalmeLiaData merge(FrontCardInfo front, BackCardInfo back, long timestamp) {
        float confidence = 1.0F;
        Log.d("DataMerger", "Merging — front: " + front);
        Log.d("DataMerger", "Merging — back: " + back);
        String fullName = buildName(front, back);
        String nationality = !StringsKt.isBlank(back.mrzNationality) ? back.mrzNationality : "GHA";
        // Regex.matches needs the whole string to fit the pattern. For example, 12/03/1990 passes,
        // but 1990-03-12 or 12/03/90 is rejected, so the front date is tried and then an empty
        // string is used.
        String dob = !StringsKt.isBlank(back.mrzDateOfBirth) && new Regex("\\d{2}/\\d{2}/\\d{4}").matches(back.mrzDateOfBirth) ? back.mrzDateOfBirth : (!StringsKt.isBlank(front.dateOfBirth) && new Regex("\\d{2}/\\d{2}/\\d{4}").matches(front.dateOfBirth) ? front.dateOfBirth : "");
        String personalId = !StringsKt.isBlank(back.mrzPersonalNumber) ? back.mrzPersonalNumber : (!StringsKt.isBlank(back.idNumber) ? back.idNumber : (!StringsKt.isBlank(front.personalIdNumber) ? front.personalIdNumber : ""));
        // Only an exact upper-case M or F is kept; anything else, including lower case, becomes an
        // empty string.
        String sex = CollectionsKt.listOf(new String[]{"M", "F"}).contains(back.mrzSex) ? back.mrzSex : "";
        String docNumber = !StringsKt.isBlank(back.mrzDocumentNumber) ? back.mrzDocumentNumber : "";
        String expiry = !StringsKt.isBlank(back.mrzDateOfExpiry) && new Regex("\\d{2}/\\d{2}/\\d{4}").matches(back.mrzDateOfExpiry) ? back.mrzDateOfExpiry : (!StringsKt.isBlank(front.dateOfExpiry) && new Regex("\\d{2}/\\d{2}/\\d{4}").matches(front.dateOfExpiry) ? front.dateOfExpiry : "");
        DalmeLiaData result = new DalmeLiaData(fullName, nationality, dob, personalId, sex, docNumber, expiry, front.passportPhotoBase64, timestamp, confidence);
        Log.d("DataMerger", "Merged result: " + result);
        return result;
    }

    public static String buildName(FrontCardInfo front, BackCardInfo back) {
        if (!StringsKt.isBlank(back.mrzFullName))
            return StringsKt.trim(back.mrzFullName).toString();
        // The front name is used only when both parts are non-blank; a lone first name falls
        // through to back.name.
        if (!StringsKt.isBlank(front.firstname) && !StringsKt.isBlank(front.surname))
            return StringsKt.trim(front.firstname + " " + front.surname).toString();
        if (!StringsKt.isBlank(back.name))
            return StringsKt.trim(back.name).toString();
        return "";
    }
}
