/*
 * Exposes the shared static y24.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.y24;

public final class PurchaseRequest$Companion {
    public final wn2 serializer() {
        return y24.a;
    }
}
