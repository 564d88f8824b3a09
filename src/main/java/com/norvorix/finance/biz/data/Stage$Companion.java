/*
 * Exposes the shared static hw4.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.hw4;
import unnamed.wn2;

public final class Stage$Companion {
    public final wn2 serializer() {
        return hw4.a;
    }
}
