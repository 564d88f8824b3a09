/*
 * Hands out the serializer for week inputs, read from WeekInputSerializer's INSTANCE field.
 */
package com.norvorix.finance.biz.data;

import unnamed.Serializer;
import unnamed.WeekInputSerializer;

public final class WeekInput$Companion {
    public final Serializer serializer() {
        return WeekInputSerializer.INSTANCE;
    }
}
