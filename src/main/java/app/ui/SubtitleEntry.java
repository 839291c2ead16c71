/*
 * Exposes one subtitle line's speaker, start and two text fields, and can turn them into a
 * SubtitleObj.
 */
package app.ui;

import com.cynolin.laifufm.util.SubtitleObj;

public interface SubtitleEntry {
    Long getSpeakerId();

    String getSpeakerName();

    Long getStart();

    String getTextCn();

    String getTextEn();

    /**
     * True only for non-null English text that is not blank.
     */
    default boolean isEn() {
        String textEn = getTextEn();
        // XOR with true negates the null-or-blank test.
        return (textEn == null || kotlin.text.StringsKt.isBlank(textEn)) ^ true;
    }

    /**
     * A null textCn becomes "" and a null start becomes 0L; textEn, speakerName and speakerId pass
     * through even when null.
     */
    default SubtitleObj convert() {
        String textCn = getTextCn();
        if (textCn == null) {
            textCn = "";
        }
        String textEn = getTextEn();
        String speakerName = getSpeakerName();
        Long speakerId = getSpeakerId();
        Long start = getStart();
        return new SubtitleObj(textCn, textEn, speakerName, speakerId, start != null ? start.longValue() : 0L);
    }
}
