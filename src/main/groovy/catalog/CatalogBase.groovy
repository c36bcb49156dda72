/*
 * An element of a ticket (the ticket itself, an item, a coupon) loaded from the attributes of a
 * request. Every attribute is kept as text; one that names a property of the element, with its
 * dashes read as camel case (key-ticket is keyTicket), also sets that property as its type.
 */
package catalog

class CatalogBase implements Cloneable {
    Map<String, String> values = [:]

    void loadValues(Map<String, String> attrs) {
        attrs.each { String name, String text ->
            values[name] = text
            MetaProperty property = this.hasProperty(name.replaceAll(/-(\w)/) { all, c -> c.toUpperCase() })
            if (property && property.name != 'values') {
                this.setProperty(property.name, text == null ? null : property.type in [boolean, Boolean] ? text.toBoolean() : text.asType(property.type))
            }
        }
    }

    /** Elements with values derived from others set them here; the others have none. */
    void afterLoadValues() {
    }

    Map<String, String> getValuesAsMap() {
        return new LinkedHashMap<String, String>(values)
    }

    @Override
    CatalogBase clone() {
        CatalogBase copy = (CatalogBase) super.clone()
        copy.values = new LinkedHashMap<String, String>(values)
        return copy
    }
}
