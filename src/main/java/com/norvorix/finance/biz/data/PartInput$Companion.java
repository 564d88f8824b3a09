/*
 * Exposes the shared static qo3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.qo3;
import unnamed.wn2;

public final class PartInput$Companion {
    public final wn2 serializer() {
        return qo3.a;
    }
}
