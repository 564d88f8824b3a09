/*
 * Exposes the shared static si0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.si0;
import unnamed.wn2;

public final class ChecklistTick$Companion {
    public final wn2 serializer() {
        return si0.a;
    }
}
