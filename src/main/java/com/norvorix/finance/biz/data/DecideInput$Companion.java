/*
 * Exposes the shared static o41.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.o41;
import unnamed.wn2;

public final class DecideInput$Companion {
    public final wn2 serializer() {
        return o41.a;
    }
}
