/*
 * Wraps a product list as its items collection.
 */
package billing;

import java.util.AbstractCollection;
import java.util.List;

public final class ProductList {
    public final AbstractCollection items;

    public ProductList(List list) {
        // The cast throws ClassCastException unless the list extends AbstractCollection, as
        // ArrayList does.
        this.items = (AbstractCollection) list;
    }
}
