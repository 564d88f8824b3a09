/*
 * Exposes the shared static j00.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.j00;
import unnamed.wn2;

public final class BoardDeal$Companion {
    public final wn2 serializer() {
        return j00.a;
    }
}
