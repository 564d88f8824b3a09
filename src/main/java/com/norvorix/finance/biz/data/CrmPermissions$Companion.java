/*
 * Exposes the shared static yx0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.yx0;

public final class CrmPermissions$Companion {
    public final wn2 serializer() {
        return yx0.a;
    }
}
