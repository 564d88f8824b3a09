/*
 * Exposes the shared static zq1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.zq1;

public final class FieldJobList$Companion {
    public final wn2 serializer() {
        return zq1.a;
    }
}
