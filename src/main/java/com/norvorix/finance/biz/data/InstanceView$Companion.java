/*
 * Exposes the shared static qh2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.qh2;
import unnamed.wn2;

public final class InstanceView$Companion {
    public final wn2 serializer() {
        return qh2.a;
    }
}
