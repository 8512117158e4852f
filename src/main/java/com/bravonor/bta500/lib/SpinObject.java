/*
 * Spinner item base: subclasses supply an id and a display name, and two items with equal ids are
 * equal.
 */
package com.bravonor.bta500.lib;

public abstract class SpinObject {
    public abstract String getId();
    public abstract String getName();
    public boolean equals(Object o) {
        return ((SpinObject)o).getId().equals(this.getId());
    }
}
