/*
 * Holds the stats of one reading session: book and file ids, pages read, start and end offsets,
 * covered offsets and lengths as JSON arrays, times and ad impressions. Some setters take raw
 * forms, int arrays or milliseconds, and convert them. toJson serialises all of it, and on first
 * use it gives the session a random UUID plus that UUID's MD5 hash; ReaderBuilder.sendSessionToApp
 * deletes the delivered row by that UUID.
 */
package co.ixtara.reader.api;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start and end times are stored as unix time in seconds.
 */
public class ReadingSession {
    private int bookId;
    private int bookFileId;
    private int pagesRead;
    private int startOffset;
    private int endOffset;
    /**
     * Stays null until one of its setters runs; a null value leaves the key out of the object that
     * toJson builds.
     */
    private JSONArray coveredOffset;
    private JSONArray coveredLength;
    private int startTime;
    private int endTime;
    private int adImpressions;
    private String mMd5;
    private String mUuid;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public void setPagesRead(int pagesRead) {
        this.pagesRead = pagesRead;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public JSONArray getCoveredOffset() {
        return coveredOffset;
    }

    /**
     * Each int is boxed into the array in order, so for example {10, 250} becomes [10,250].
     */
    public void setCoveredOffsetArray(int[] coveredOffset) {
        this.coveredOffset = new JSONArray(Arrays.stream(coveredOffset).boxed().collect(Collectors.toList()));
    }

    public void setCoveredOffset(JSONArray coveredOffset) {
        this.coveredOffset = coveredOffset;
    }

    public JSONArray getCoveredLength() {
        return coveredLength;
    }

    public void setCoveredLengthArray(int[] coveredLength) {
        this.coveredLength = new JSONArray(Arrays.stream(coveredLength).boxed().collect(Collectors.toList()));
    }

    public void setCoveredLength(JSONArray coveredLength) {
        this.coveredLength = coveredLength;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTimeMillis(long startTime) {
        // Integer division truncates, so 90999 ms becomes 90 s, and the result is then narrowed to
        // int.
        this.startTime = (int) (startTime / 1000L);
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTimeMillis(long endTime) {
        this.endTime = (int) (endTime / 1000L);
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getAdImpressions() {
        return adImpressions;
    }

    public void setAdImpressions(int adImpressions) {
        this.adImpressions = adImpressions;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public JSONObject toJson() {
        try {
            // The identity is created only once: a session that already has a uuid keeps it, and
            // keeps its MD5 as it is, even if the MD5 was never set.
            if (mUuid == null) {
                mUuid = UUID.randomUUID().toString();
                mMd5 = generateMD5(mUuid);
            }
            JSONObject object = new JSONObject();
            object.put("bookId", bookId);
            object.put("bookFileId", bookFileId);
            object.put("pagesRead", pagesRead);
            object.put("startOffset", startOffset);
            object.put("endOffset", endOffset);
            object.put("coveredOffset", coveredOffset);
            object.put("coveredLength", coveredLength);
            object.put("startTime", startTime);
            object.put("endTime", endTime);
            object.put("adImpressions", adImpressions);
            // These two keys are upper case, unlike the other keys.
            object.put("UUID", mUuid);
            object.put("MD5", mMd5);
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return toJson()
                .toString();
    }

    public int getBookFileId() {
        return bookFileId;
    }

    /**
     * This is the only setter here that returns this, so it can be chained.
     */
    public ReadingSession setBookFileId(int bookFileId) {
        this.bookFileId = bookFileId;
        return this;
    }

    /**
     * Returns the MD5 digest of txt's bytes, taken in the platform default charset, as lowercase
     * hex of exactly 32 characters.
     */
    public static String generateMD5(String txt) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        assert m != null;
        m.reset();
        m.update(txt.getBytes());
        byte[] digest = m.digest();
        // Signum 1 reads the digest as a positive number, so no minus sign can appear in the hex.
        BigInteger bigInt = new BigInteger(1, digest);
        String hashText = bigInt.toString(16);
        // toString drops leading zeros, so a digest that starts with byte 0x0f prints as 31
        // characters and one "0" is prepended.
        while (hashText.length() < 32) {
            hashText = "0".concat(hashText);
        }
        return hashText;
    }
}
