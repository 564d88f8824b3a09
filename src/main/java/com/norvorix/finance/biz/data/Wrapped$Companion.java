/*
 * Builds a fresh WrappedSerializer on every call, around the serializer passed for the wrapped
 * value.
 */
package com.norvorix.finance.biz.data;

import unnamed.Serializer;
import unnamed.WrappedSerializer;

public final class Wrapped$Companion {
    public final <T> Serializer serializer(Serializer typeSerial0) {
        return new WrappedSerializer(typeSerial0);
    }
}
