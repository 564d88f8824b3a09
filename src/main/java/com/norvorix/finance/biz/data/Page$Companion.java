/*
 * Exposes the shared static dn3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.dn3;
import unnamed.wn2;

public final class Page$Companion {
    public final wn2 serializer() {
        return dn3.a;
    }
}
