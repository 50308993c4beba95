/*
 * Ties a loader manager to its host and, on construction, fetches a RetainedStore from the owner's
 * store under the default ViewModel key, failing for classes without a canonical name. toString
 * prints the manager's and the host's identity hashes around the host's class name.
 */
package viewmodel;

import androidx.emoji2.text.s_2;
import androidx.fragment.app.k_2;
import androidx.lifecycle.p0_2;

public final class LoaderManagerImpl extends BaseLoaderManager {
    public final k_2 host;

    /**
     * @param host object this manager belongs to
     * @param owner owner of the store that holds the {@link RetainedStore}
     */
    public LoaderManagerImpl(k_2 host, p0_2 owner) {
        this.host = host;
        s_2 viewModelStore = new s_2(owner, RetainedStore.cacheFactory);
        String canonicalName = RetainedStore.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key joins the default-key prefix with the canonical name, giving
        // androidx.lifecycle.ViewModelProvider.DefaultKey:viewmodel.RetainedStore; the returned
        // store is not kept in a field.
        RetainedStore ret = (RetainedStore) viewModelStore.g(
                "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), RetainedStore.class);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        k_2 owner = host;
        String cls = owner.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is cut after its last dot,
        // e.g. a.b.Host$1 gives Host$1.
        if (cls.length() <= 0) {
            cls = owner.getClass().getName();
            int lpd = cls.lastIndexOf('.');
            if (lpd > 0) {
                int offset = lpd + 1;
                cls = cls.substring(offset);
            }
        }

        sb.append(cls);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(owner)));
        sb.append("}}");
        return sb.toString();
    }
}
