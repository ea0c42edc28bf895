package com.qualeto.model.domain.mobile;

/**
 * Something the login user can subscribe to.
 */
public class MobileSubscription {
}
