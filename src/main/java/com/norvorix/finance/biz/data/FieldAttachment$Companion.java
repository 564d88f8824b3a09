/*
 * Exposes the shared static qq1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.qq1;
import unnamed.wn2;

public final class FieldAttachment$Companion {
    public final wn2 serializer() {
        return qq1.a;
    }
}
