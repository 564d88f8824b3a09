/*
 * Exposes the shared static e34.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.e34;
import unnamed.wn2;

public final class PurchaseRequestLine$Companion {
    public final wn2 serializer() {
        return e34.a;
    }
}
