/*
 * Exposes the shared static dc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.dc5;
import unnamed.wn2;

public final class TicketList$Companion {
    public final wn2 serializer() {
        return dc5.a;
    }
}
