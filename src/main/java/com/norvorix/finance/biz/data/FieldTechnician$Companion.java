/*
 * Exposes the shared static us1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.us1;
import unnamed.wn2;

public final class FieldTechnician$Companion {
    public final wn2 serializer() {
        return us1.a;
    }
}
