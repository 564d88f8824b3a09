/*
 * Exposes the shared static lc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.lc5;
import unnamed.wn2;

public final class TicketSla$Companion {
    public final wn2 serializer() {
        return lc5.a;
    }
}
