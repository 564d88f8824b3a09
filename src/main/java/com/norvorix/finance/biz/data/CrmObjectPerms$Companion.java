/*
 * Exposes the shared static wx0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.wx0;

public final class CrmObjectPerms$Companion {
    public final wn2 serializer() {
        return wx0.a;
    }
}
