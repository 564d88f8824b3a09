/*
 * Exposes the shared static hc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.hc5;
import unnamed.wn2;

public final class TicketMessages$Companion {
    public final wn2 serializer() {
        return hc5.a;
    }
}
