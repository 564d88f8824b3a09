/*
 * Exposes the shared static za3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.za3;

public final class NamedRef$Companion {
    public final wn2 serializer() {
        return za3.a;
    }
}
