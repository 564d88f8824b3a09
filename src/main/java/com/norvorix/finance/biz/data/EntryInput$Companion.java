/*
 * Exposes the shared static nl1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.nl1;
import unnamed.wn2;

public final class EntryInput$Companion {
    public final wn2 serializer() {
        return nl1.a;
    }
}
