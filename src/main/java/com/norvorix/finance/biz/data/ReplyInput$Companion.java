/*
 * Exposes the shared static fa4.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.fa4;
import unnamed.wn2;

public final class ReplyInput$Companion {
    public final wn2 serializer() {
        return fa4.a;
    }
}
