/*
 * Exposes the shared static ri5.a through serializer(), creating nothing per call.
 */
package com.norvorix.core.data.remote;

import unnamed.ri5;
import unnamed.wn2;

public final class TwoFactorRequest$Companion {
    public final wn2 serializer() {
        return ri5.a;
    }
}
