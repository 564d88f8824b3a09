/*
 * Exposes the shared static ir1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ir1;
import unnamed.wn2;

public final class FieldPart$Companion {
    public final wn2 serializer() {
        return ir1.a;
    }
}
