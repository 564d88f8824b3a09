/*
 * Exposes the shared static h64.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.h64;
import unnamed.wn2;

public final class RecordList$Companion {
    public final wn2 serializer() {
        return h64.a;
    }
}
