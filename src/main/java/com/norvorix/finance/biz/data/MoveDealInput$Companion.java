/*
 * Exposes the shared static x73.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.x73;

public final class MoveDealInput$Companion {
    public final wn2 serializer() {
        return x73.a;
    }
}
