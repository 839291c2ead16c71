/*
 * Immutable header that carries a program id, two timestamps, volume, speed and a speaker id.
 * @Keep stops code shrinking from removing or renaming it, so its member names stay stable.
 */
package com.cynolin.laifufm.ui.voice;

@androidx.annotation.Keep
public final class WsSendHeader {
    private final long currentTs;
    private final long programId;
    private final long programTs;
    private final float speed;
    private final long speakerId;
    private final float volume;
    public static final int $stable = 0;

    /**
     * The arguments run programId, currentTs, programTs, volume, speed, speakerId, which is not
     * the field order. Several arguments share a type, so passing them in field order swaps values
     * without any error.
     */
    public WsSendHeader(long programId, long currentTs, long programTs, float volume, float speed, long speakerId) {
        this.programId = programId;
        this.currentTs = currentTs;
        this.programTs = programTs;
        this.volume = volume;
        this.speed = speed;
        this.speakerId = speakerId;
    }

    public final long getCurrentTs() {
        return this.currentTs;
    }

    public final long getProgramId() {
        return this.programId;
    }

    public final long getProgramTs() {
        return this.programTs;
    }

    public final long getSpeakerId() {
        return this.speakerId;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final float getVolume() {
        return this.volume;
    }
}
