/*
 * Exposes the shared static kr1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.kr1;
import unnamed.wn2;

public final class FieldPartOption$Companion {
    public final wn2 serializer() {
        return kr1.a;
    }
}
