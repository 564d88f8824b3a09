/*
 * Exposes the shared static ts4.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ts4;
import unnamed.wn2;

public final class SlaClock$Companion {
    public final wn2 serializer() {
        return ts4.a;
    }
}
