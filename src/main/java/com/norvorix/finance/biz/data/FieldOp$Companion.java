/*
 * Exposes the shared static gr1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.gr1;
import unnamed.wn2;

public final class FieldOp$Companion {
    public final wn2 serializer() {
        return gr1.a;
    }
}
