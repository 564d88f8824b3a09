/*
 * Exposes the shared static rk2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.rk2;
import unnamed.wn2;

public final class JobChecklistItem$Companion {
    public final wn2 serializer() {
        return rk2.a;
    }
}
