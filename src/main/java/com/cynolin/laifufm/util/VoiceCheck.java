/*
 * Holds when to check next and the current invites, each with an id and a completion flag.
 */
package com.cynolin.laifufm.util;

import java.util.List;

/**
 * 周期性检测“连线邀请/结束”的通用信息
 * */
@androidx.annotation.Keep
public final class VoiceCheck {

    /**
     * Boxed Long, so the next check time may be null; nothing here validates it or the invite
     * list.
     */
    private final Long nextCheckTimeMs;
    private final List<Invite> invites;
    public static final int $stable = 8;

    public VoiceCheck(Long nextCheckTimeMs, List<Invite> invites) {
        this.nextCheckTimeMs = nextCheckTimeMs;
        this.invites = invites;
    }

    public final List<Invite> getInvites() {
        return this.invites;
    }

    public final Long getNextCheckTimeMs() {
        return this.nextCheckTimeMs;
    }

    @androidx.annotation.Keep
    public static final class Invite {
        /**
         * The invite id is a nullable Long, while isComplete is a primitive and always has a
         * value.
         */
        private final Long inviteId;
        private final boolean isComplete;
        public static final int $stable = 0;

        public Invite(Long inviteId, boolean isComplete) {
            this.inviteId = inviteId;
            this.isComplete = isComplete;
        }

        public final Long getInviteId() {
            return this.inviteId;
        }

        public final boolean isComplete() {
            return this.isComplete;
        }
    }
}
