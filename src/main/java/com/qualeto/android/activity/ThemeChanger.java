/*
 * Contract for objects that can switch their appearance to a given SkinMode.
 */
package com.qualeto.android.activity;

import com.qualeto.android.activity.domain.SkinMode;

public interface ThemeChanger {
    void updateSkins(SkinMode skinMode);
}
