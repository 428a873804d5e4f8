/*
 * Stand-in for the maker's BouncyCastle provider: a provider named "KGBC" that offers every
 * algorithm of the real BouncyCastle provider (relocated with the rest of BouncyCastle).
 */
package org.kg.bouncycastle.jce.provider;

import java.security.Provider;

public final class BouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public BouncyCastleProvider() {
        super("KGBC", 1.50, "BouncyCastle provider under the name KGBC");
        putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
}
