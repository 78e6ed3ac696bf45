/*
 * Turns a book's info JSON object into immutable fields, filling any missing key with a default,
 * and writes them back out with getJsonObject under the same key names the constructor reads. The
 * language code picks between the Arabic and the other-language defaults for words per page and
 * words per minute, using the four constants at the end of the class. Instances are Serializable.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IxtaraFileInfo implements Serializable {

    public final boolean hasPages;
    public final int length;
    public final int chapters;
    public final int formatVersion;
    public final boolean hasImages;
    /**
     * Not read from the JSON: it is derived from language and is not written by getJsonObject.
     */
    public final boolean isArabic;
    public final String language;
    public final int pages;
    /**
     * Never zero after construction, because of the fallback in the constructor.
     */
    public final int wordPerPage;
    public final int totalWords;
    public final int readingTime;
    public final int wordsPerMinute;
    public final boolean isSample;
    public final String type;
    public final String cover;
    public final boolean hasAudioSync;
    public final long audioDuration;
    public final String baseUrl;
    public final int startChapter;

    public IxtaraFileInfo(JSONObject ixtaraInfo) {
        chapters = ixtaraInfo.optInt("chapters");
        hasPages = ixtaraInfo.optBoolean("hasPages");
        length = ixtaraInfo.optInt("length");
        formatVersion = ixtaraInfo.optInt("formatVersion", 5);
        hasImages = ixtaraInfo.optBoolean("hasImages", true);
        // Lowercased so that "AR" also counts as Arabic; a missing key gives "ar", which makes
        // Arabic the default.
        language = ixtaraInfo.optString("language", "ar").toLowerCase();
        isArabic = language.equals("ar");
        pages = ixtaraInfo.optInt("pages");

        int wordsPerPage = ixtaraInfo.optInt("wordPerPage", isArabic ? ARABIC_WORDS_PER_PAGE : ENGLISH_WORDS_PER_PAGE);
        // A stored 0 is treated like a missing key: for example, language "en" with wordPerPage 0
        // ends at 250, and "ar" with the key absent ends at 180.
        wordPerPage = wordsPerPage == 0 ? isArabic ? ARABIC_WORDS_PER_PAGE : ENGLISH_WORDS_PER_PAGE : wordsPerPage;
        totalWords = ixtaraInfo.optInt("totalWords");
        readingTime = ixtaraInfo.optInt("readingTime");
        // Unlike wordPerPage, an explicit 0 here is kept as it is.
        wordsPerMinute = ixtaraInfo.optInt("wordsPerMinute", isArabic ? ARABIC_WORDS_PER_MINUTE : ENGLISH_WORDS_PER_MINUTE);
        isSample = ixtaraInfo.optBoolean("isSample");
        // ReaderBuilder compares this against "mp3" to decide whether a mini player is shown.
        type = ixtaraInfo.optString("type", "epub");
        cover = ixtaraInfo.optString("cover");
        hasAudioSync = ixtaraInfo.optBoolean("hasAudioSync");
        audioDuration = ixtaraInfo.optLong("audioDuration");
        baseUrl = ixtaraInfo.optString("baseUrl");
        startChapter = ixtaraInfo.optInt("startChapter", 0);
    }

    public JSONObject getJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("hasPages", hasPages);
            object.put("length", length);
            object.put("chapters", chapters);
            object.put("hasImages", hasImages);
            object.put("formatVersion", formatVersion);
            object.put("language", language);
            object.put("pages", pages);
            object.put("wordPerPage", wordPerPage);
            object.put("totalWords", totalWords);
            object.put("readingTime", readingTime);
            object.put("wordsPerMinute", wordsPerMinute);
            object.put("isSample", isSample);
            object.put("cover", cover);
            object.put("type", type);
            object.put("hasAudioSync", hasAudioSync);
            object.put("audioDuration", audioDuration);
            object.put("baseUrl", baseUrl);
            object.put("startChapter", startChapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Fallbacks chosen by language in the constructor when wordPerPage or wordsPerMinute is
     * absent.
     */
    public static final int ARABIC_WORDS_PER_PAGE = 180;
    public static final int ENGLISH_WORDS_PER_PAGE = 250;
    public static final int ARABIC_WORDS_PER_MINUTE = 118;
    public static final int ENGLISH_WORDS_PER_MINUTE = 198;
}
