/*
 * Static bridges between platform AccessibilityNodeInfo calls and the compat wrappers. Most pass
 * straight through to the platform node. The collection-item builder and the child and parent
 * lookups wrap their results in CollectionItemInfoCompat or AccessibilityNodeInfoCompat.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityNodeInfoUtils {
    /**
     * Builds a platform CollectionItemInfo through its Builder, setting every field from the
     * arguments including the row and column titles, then wraps it in CollectionItemInfoCompat.
     */
    public static CollectionItemInfoCompat createCollectionItemInfo(boolean heading, int columnIndex, int rowIndex, int columnSpan, int rowSpan, boolean selected, String rowTitle, String columnTitle) {
        return new CollectionItemInfoCompat(new AccessibilityNodeInfo.CollectionItemInfo.Builder().setHeading(heading).setColumnIndex(columnIndex).setRowIndex(rowIndex)
                .setColumnSpan(columnSpan).setRowSpan(rowSpan).setSelected(selected).setRowTitle(rowTitle).setColumnTitle(columnTitle).build());
    }

    public static AccessibilityNodeInfo.ExtraRenderingInfo getExtraRenderingInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getExtraRenderingInfo();
    }

    /**
     * info must be a platform CollectionItemInfo, otherwise a ClassCastException is thrown. The
     * same holds for getRowTitle.
     */
    public static String getColumnTitle(Object info) {
        return ((AccessibilityNodeInfo.CollectionItemInfo) info).getColumnTitle();
    }

    public static String getRowTitle(Object info) {
        return ((AccessibilityNodeInfo.CollectionItemInfo) info).getRowTitle();
    }

    /**
     * The unique id is written to and read from the platform node directly, with no conversion in
     * between.
     */
    public static void setUniqueId(AccessibilityNodeInfo accessibilityNodeInfo, String uniqueId) {
        accessibilityNodeInfo.setUniqueId(uniqueId);
    }

    public static String getUniqueId(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    /**
     * Looks up the child at index with the given prefetching strategy; a null platform child
     * yields null rather than a wrapper around null.
     */
    public static AccessibilityNodeInfoCompat getChild(AccessibilityNodeInfo accessibilityNodeInfo, int index, int prefetchingStrategy) {
        AccessibilityNodeInfo child;
        child = accessibilityNodeInfo.getChild(index, prefetchingStrategy);
        if (child == null) {
            return null;
        }
        return new AccessibilityNodeInfoCompat((Object) child);
    }

    /**
     * Same pattern for the parent: null stays null, otherwise the platform node is wrapped.
     */
    public static AccessibilityNodeInfoCompat getParent(AccessibilityNodeInfo accessibilityNodeInfo, int prefetchingStrategy) {
        AccessibilityNodeInfo parent;
        parent = accessibilityNodeInfo.getParent(prefetchingStrategy);
        if (parent == null) {
            return null;
        }
        return new AccessibilityNodeInfoCompat((Object) parent);
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo) {
        boolean isTextSelectable;
        isTextSelectable = accessibilityNodeInfo.isTextSelectable();
        return isTextSelectable;
    }

    public static void setTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo, boolean selectable) {
        accessibilityNodeInfo.setTextSelectable(selectable);
    }
}
