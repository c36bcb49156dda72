/*
 * The base of a ticket item: names its numeric values and changes one of them, both the property
 * and its kept text.
 */
package catalog.base

import catalog.CatalogBase

class ItemBase extends CatalogBase {
    static final String XPRICE = 'xprice'

    void setNumericValue(String name, Double value) {
        setProperty(name, value)
        values[name] = value.toString()
    }
}
