/*
 * Exposes the shared static g00.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.g00;
import unnamed.wn2;

public final class BoardColumn$Companion {
    public final wn2 serializer() {
        return g00.a;
    }
}
