/*
 * Exposes the shared static oh2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.oh2;
import unnamed.wn2;

public final class InstanceCan$Companion {
    public final wn2 serializer() {
        return oh2.a;
    }
}
