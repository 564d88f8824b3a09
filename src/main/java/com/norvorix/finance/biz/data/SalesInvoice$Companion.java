/*
 * Exposes the shared static eh4.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.eh4;
import unnamed.wn2;

public final class SalesInvoice$Companion {
    public final wn2 serializer() {
        return eh4.a;
    }
}
