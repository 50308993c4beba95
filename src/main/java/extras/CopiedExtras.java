/*
 * Builds an extras object whose map starts with every entry copied from the given extras' map.
 */
package extras;

import checks.NullChecks;

public final class CopiedExtras extends BaseExtras {
    public CopiedExtras(BaseExtras initialExtras) {
        NullChecks.requireNonNull(initialExtras, "initialExtras");

        this.map.putAll(initialExtras.map);
    }
}
