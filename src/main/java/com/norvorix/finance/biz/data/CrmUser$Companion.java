/*
 * Exposes the shared static fz0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.fz0;
import unnamed.wn2;

public final class CrmUser$Companion {
    public final wn2 serializer() {
        return fz0.a;
    }
}
