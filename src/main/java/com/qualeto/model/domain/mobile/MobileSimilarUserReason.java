package com.qualeto.model.domain.mobile;

/**
 * The item is shown because a user with similar taste liked it.
 */
public class MobileSimilarUserReason extends MobileReason {

    /**
     * In JSON this appears as "user" next to "type": "similarUser".
     */
    private MobileUser user;

    MobileSimilarUserReason() {
    }

    public MobileSimilarUserReason(MobileUser user) {
        this.user = user;
    }

    public MobileUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "MobileSimilarUserReason [user=" + user + "]";
    }
}
