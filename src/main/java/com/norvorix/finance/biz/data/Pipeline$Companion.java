/*
 * Exposes the shared static ss3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ss3;
import unnamed.wn2;

public final class Pipeline$Companion {
    public final wn2 serializer() {
        return ss3.a;
    }
}
