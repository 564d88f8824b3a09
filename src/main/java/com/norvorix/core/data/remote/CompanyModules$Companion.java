/*
 * Exposes the shared static vn0.a through serializer(), creating nothing per call.
 */
package com.norvorix.core.data.remote;

import unnamed.vn0;
import unnamed.wn2;

public final class CompanyModules$Companion {
    public final wn2 serializer() {
        return vn0.a;
    }
}
