/*
 * Exposes the shared static wc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wc5;
import unnamed.wn2;

public final class Timesheet$Companion {
    public final wn2 serializer() {
        return wc5.a;
    }
}
