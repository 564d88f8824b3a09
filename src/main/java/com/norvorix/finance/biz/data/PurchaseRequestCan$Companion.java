/*
 * Exposes the shared static a34.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.a34;
import unnamed.wn2;

public final class PurchaseRequestCan$Companion {
    public final wn2 serializer() {
        return a34.a;
    }
}
