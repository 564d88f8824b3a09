/*
 * Exposes the shared static ey4.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ey4;
import unnamed.wn2;

public final class StockItem$Companion {
    public final wn2 serializer() {
        return ey4.a;
    }
}
