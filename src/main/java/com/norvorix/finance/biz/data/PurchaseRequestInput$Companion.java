/*
 * Exposes the shared static c34.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.c34;
import unnamed.wn2;

public final class PurchaseRequestInput$Companion {
    public final wn2 serializer() {
        return c34.a;
    }
}
