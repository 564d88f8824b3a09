/*
 * Exposes the shared static sq1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.sq1;
import unnamed.wn2;

public final class FieldCan$Companion {
    public final wn2 serializer() {
        return sq1.a;
    }
}
