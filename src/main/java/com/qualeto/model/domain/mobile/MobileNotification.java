package com.qualeto.model.domain.mobile;

/**
 * A notification for the login user.
 */
public class MobileNotification {
}
