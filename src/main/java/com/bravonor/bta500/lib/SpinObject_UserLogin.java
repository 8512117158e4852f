/*
 * Abstract spinner item for a user login with user, shift and workshop fields. Equality compares
 * only ws_no, so two entries with the same workshop number are equal even for different users.
 */
package com.bravonor.bta500.lib;

public abstract class SpinObject_UserLogin {
    public abstract String getUser_id();
    public abstract String getUser_name();
    public abstract String getShift();
    public abstract String getWs_cd();
    public abstract String getWs_no();
    public abstract String getMc_line_no();
    public abstract String getWs_desc();
    public abstract String getUpd_date();
    public abstract String getUpd_user_id();
    public abstract String getPrint_preset();

    public boolean equals(Object o) {
        return ((SpinObject_UserLogin)o).getWs_no().equals(this.getWs_no());
    }
}
