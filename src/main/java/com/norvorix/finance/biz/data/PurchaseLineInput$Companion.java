/*
 * Exposes the shared static w24.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.w24;
import unnamed.wn2;

public final class PurchaseLineInput$Companion {
    public final wn2 serializer() {
        return w24.a;
    }
}
