/*
 * Exposes the shared static nc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.nc5;
import unnamed.wn2;

public final class TicketStatusInput$Companion {
    public final wn2 serializer() {
        return nc5.a;
    }
}
