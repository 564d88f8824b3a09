/*
 * Exposes the shared static bd2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.bd2;
import unnamed.wn2;

public final class IdName$Companion {
    public final wn2 serializer() {
        return bd2.a;
    }
}
