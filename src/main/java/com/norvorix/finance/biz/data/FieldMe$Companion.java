/*
 * Exposes the shared static er1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.er1;
import unnamed.wn2;

public final class FieldMe$Companion {
    public final wn2 serializer() {
        return er1.a;
    }
}
