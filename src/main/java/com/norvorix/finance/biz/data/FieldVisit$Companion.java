/*
 * Exposes the shared static xs1.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.xs1;

public final class FieldVisit$Companion {
    public final wn2 serializer() {
        return xs1.a;
    }
}
