/*
 * Exposes the shared static fc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.fc5;
import unnamed.wn2;

public final class TicketMessage$Companion {
    public final wn2 serializer() {
        return fc5.a;
    }
}
