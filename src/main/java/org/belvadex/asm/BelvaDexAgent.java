package org.belvadex.asm;

import java.lang.instrument.Instrumentation;

/**
 * Java agent entry, named by Premain-Class in the mod jar's manifest. A server runs with
 * -javaagent:&lt;mod jar&gt;, and this registers the transformer that joins the server to the
 * mod's hooks before any of the server's classes load.
 */
public final class BelvaDexAgent {

    private BelvaDexAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new BelvaDexTransformer());
    }
}
