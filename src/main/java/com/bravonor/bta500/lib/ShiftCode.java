package com.bravonor.bta500.lib;

/**
 * Spinner item for a shift; MainActivity uses the shift code as both id and name.
 */
public class ShiftCode extends SpinObject {
    private String id;
    private String name;

    public ShiftCode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
