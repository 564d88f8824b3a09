/*
 * Exposes the shared static oq3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.oq3;
import unnamed.wn2;

public final class PaymentLinkInput$Companion {
    public final wn2 serializer() {
        return oq3.a;
    }
}
