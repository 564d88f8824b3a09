/*
 * Exposes the shared static bc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.bc5;
import unnamed.wn2;

public final class Ticket$Companion {
    public final wn2 serializer() {
        return bc5.a;
    }
}
