/*
 * Hands out the serializer for visit inputs, read from VisitInputSerializer's INSTANCE field.
 */
package com.norvorix.finance.biz.data;

import unnamed.Serializer;
import unnamed.VisitInputSerializer;

public final class VisitInput$Companion {
    public final Serializer serializer() {
        return VisitInputSerializer.INSTANCE;
    }
}
