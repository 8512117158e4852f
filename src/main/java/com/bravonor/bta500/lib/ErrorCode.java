package com.bravonor.bta500.lib;

/**
 * Error codes of the component screens. toString is the text shown in the red alert, and the
 * description with its id goes to the error log.
 */
public enum ErrorCode {
    E100(100, "Scan data error. Check the label format."),
    E101(101, "No data found for this MO."),
    E104(104, "Label outstanding qty is 0."),
    E105(105, "Child item already completed."),
    E106(106, "PO stop flag is set."),
    E107(107, "Item not found in this MO."),
    E200(200, "Server connection error."),
    E201(201, "Update error. Please contact leader.");

    private final int id;
    private final String det;
    ErrorCode(int id, String det){ this.id = id; this.det = det;}

    public int getId(){return id;}

    public String getDet(){return det;}

    @Override
    public String toString() {
        return name() + ": " + det;
    }
}
