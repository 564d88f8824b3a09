/*
 * Exposes the shared static yp.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.yp;

public final class AssignInput$Companion {
    public final wn2 serializer() {
        return yp.a;
    }
}
