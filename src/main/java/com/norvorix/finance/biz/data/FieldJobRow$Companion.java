/*
 * Exposes the shared static br1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.br1;
import unnamed.wn2;

public final class FieldJobRow$Companion {
    public final wn2 serializer() {
        return br1.a;
    }
}
