/*
 * Exposes the shared static e00.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.e00;
import unnamed.wn2;

public final class Board$Companion {
    public final wn2 serializer() {
        return e00.a;
    }
}
