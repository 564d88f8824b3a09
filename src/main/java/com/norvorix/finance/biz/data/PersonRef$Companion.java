/*
 * Exposes the shared static ks3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ks3;
import unnamed.wn2;

public final class PersonRef$Companion {
    public final wn2 serializer() {
        return ks3.a;
    }
}
