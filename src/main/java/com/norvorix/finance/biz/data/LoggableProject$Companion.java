/*
 * Exposes the shared static yz2.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.yz2;

public final class LoggableProject$Companion {
    public final wn2 serializer() {
        return yz2.a;
    }
}
