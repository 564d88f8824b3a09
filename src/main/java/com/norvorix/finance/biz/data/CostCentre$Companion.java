/*
 * Exposes the shared static ox0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ox0;
import unnamed.wn2;

public final class CostCentre$Companion {
    public final wn2 serializer() {
        return ox0.a;
    }
}
