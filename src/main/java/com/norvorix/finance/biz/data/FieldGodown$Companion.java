/*
 * Exposes the shared static vq1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.vq1;
import unnamed.wn2;

public final class FieldGodown$Companion {
    public final wn2 serializer() {
        return vq1.a;
    }
}
