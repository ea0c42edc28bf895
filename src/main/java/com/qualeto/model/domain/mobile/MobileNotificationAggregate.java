package com.qualeto.model.domain.mobile;

import java.util.List;

/**
 * Notifications gathered under one subject.
 */
public abstract class MobileNotificationAggregate {

    public abstract List<MobileNotification> getNotifications();

    /**
     * This counts the gathered notifications; each subclass decides how.
     */
    public abstract int size();
}
