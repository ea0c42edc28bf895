package com.qualeto.model.domain.mobile;

/**
 * The item is shown because it is popular.
 */
public class MobileHotItemReason extends MobileReason {

    /**
     * This class carries no data; in JSON it is told apart only by the type name "hot".
     */
    @Override
    public String toString() {
        return "MobileHotItemReason []";
    }
}
