package com.qualeto.model.domain.mobile;

/**
 * The weibo services an account can be bound to.
 */
public enum MobileSocialConnectApp {
    /**
     * These constants are the keys of MobileUserDetail.appUserNames; a bound app is a key there.
     */
    SINA, QQ
}
