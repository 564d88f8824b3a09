/*
 * Exposes the shared static bk2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.bk2;
import unnamed.wn2;

public final class InvoiceSummary$Companion {
    public final wn2 serializer() {
        return bk2.a;
    }
}
