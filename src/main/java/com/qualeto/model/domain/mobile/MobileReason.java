package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Why an item is shown; the JSON property "type" names the subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = MobileHotItemReason.class, name = "hot"),
        @JsonSubTypes.Type(value = MobileSimilarUserReason.class, name = "similarUser") })
public abstract class MobileReason {
}
