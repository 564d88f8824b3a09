/*
 * Exposes the shared static io0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.io0;
import unnamed.wn2;

public final class CompleteInput$Companion {
    public final wn2 serializer() {
        return io0.a;
    }
}
