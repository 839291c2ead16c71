/*
 * Subtitle line with a start time, a speaker id and name, and Chinese and English text, exposed
 * through SubtitleEntry.
 */
package com.cynolin.laifufm.util;

import app.ui.SubtitleEntry;

@androidx.annotation.Keep
public final class RecommendSource implements SubtitleEntry {
    private final long startTime;
    private final long speakerId;
    private final String textCn;
    private final String textEn;
    private final String speakerName;
    public static final int $stable = 0;

    public RecommendSource(long startTime, long speakerId, String textCn, String textEn, String speakerName) {
        this.startTime = startTime;
        this.speakerId = speakerId;
        this.textCn = textCn;
        this.textEn = textEn;
        this.speakerName = speakerName;
    }

    /**
     * Autoboxes the primitive start time to a Long, so this value is never null here; getStartTime
     * returns the same number unboxed.
     */
    @Override
    public Long getStart() {
        return this.startTime;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    /**
     * Boxes the primitive speakerId in the same way, so it is also never null.
     */
    @Override
    public Long getSpeakerId() {
        return this.speakerId;
    }

    @Override
    public String getSpeakerName() {
        return this.speakerName;
    }

    @Override
    public String getTextCn() {
        return this.textCn;
    }

    @Override
    public String getTextEn() {
        return this.textEn;
    }
}
