/*
 * Exposes the shared static j3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.j3;
import unnamed.wn2;

public final class ActionView$Companion {
    public final wn2 serializer() {
        return j3.a;
    }
}
