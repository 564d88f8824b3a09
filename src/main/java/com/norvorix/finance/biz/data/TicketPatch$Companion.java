/*
 * Exposes the shared static jc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.jc5;
import unnamed.wn2;

public final class TicketPatch$Companion {
    public final wn2 serializer() {
        return jc5.a;
    }
}
