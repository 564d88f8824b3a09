/*
 * Exposes the shared static xq1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.xq1;

public final class FieldJob$Companion {
    public final wn2 serializer() {
        return xq1.a;
    }
}
