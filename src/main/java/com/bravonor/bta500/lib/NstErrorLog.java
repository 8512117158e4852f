/*
 * Holds one error record of nine fields, set through the constructor or the setters, and renders
 * it as a JSON object string in toString. The setters and getters do no checking.
 */
package com.bravonor.bta500.lib;

import org.json.JSONObject;

public class NstErrorLog {
    private String parent_mo_no;
    private String child_item_no;
    private String slip_no;
    /**
     * A boxed Double, so a quantity can be null, and a null quantity is left out of the JSON.
     */
    private Double label_qty;
    private Double actual_qty;
    private String error_desc;
    private String pgm_name;
    private String chg_user_id;
    private String error_code;

    /**
     * Some key names differ from the field names: actual_qty is written as LABEL_OUTSTANDING_QTY,
     * error_code as ERROR_CD and chg_user_id as CHG_USE_ID. A null field removes its key, so it is
     * absent from the output rather than written as null.
     */
    @Override
    public String toString() {
        JSONObject jsonError = new JSONObject();
        // A NaN or infinite quantity makes put throw. The exception is printed and the keys added
        // before it are still returned; for example, a NaN label_qty leaves only the three ids.
        try {
            jsonError.put("PARENT_MO_NO", parent_mo_no);
            jsonError.put("CHILD_ITEM_NO", child_item_no);
            jsonError.put("SLIP_NO", slip_no);
            jsonError.put("LABEL_QUANTITY", label_qty);
            jsonError.put("LABEL_OUTSTANDING_QTY", actual_qty);
            jsonError.put("ERROR_DESC", error_desc);
            jsonError.put("ERROR_CD", error_code);
            jsonError.put("PGM_NAME", pgm_name);
            jsonError.put("CHG_USE_ID", chg_user_id);
        }catch (Exception ex){ex.printStackTrace();}
        return jsonError.toString();
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getParent_mo_no() {
        return parent_mo_no;
    }

    public void setParent_mo_no(String parent_mo_no) {
        this.parent_mo_no = parent_mo_no;
    }

    public String getChild_item_no() {
        return child_item_no;
    }

    public void setChild_item_no(String child_item_no) {
        this.child_item_no = child_item_no;
    }

    public String getSlip_no() {
        return slip_no;
    }

    public void setSlip_no(String slip_no) {
        this.slip_no = slip_no;
    }

    public Double getLabel_qty() {
        return label_qty;
    }

    public void setLabel_qty(Double label_qty) {
        this.label_qty = label_qty;
    }

    public Double getActual_qty() {
        return actual_qty;
    }

    public void setActual_qty(Double actual_qty) {
        this.actual_qty = actual_qty;
    }

    public String getError_desc() {
        return error_desc;
    }

    public void setError_desc(String error_desc) {
        this.error_desc = error_desc;
    }

    public String getPgm_name() {
        return pgm_name;
    }

    public void setPgm_name(String pgm_name) {
        this.pgm_name = pgm_name;
    }

    public String getChg_user_id() {
        return chg_user_id;
    }

    public void setChg_user_id(String chg_user_id) {
        this.chg_user_id = chg_user_id;
    }

    /**
     * Arguments are positional and most are Strings, so swapped values still compile; error_code
     * comes last here but sits among the error fields in the JSON.
     */
    public NstErrorLog(String parent_mo_no, String child_item_no, String slip_no, Double label_qty, Double actual_qty, String error_desc, String pgm_name, String chg_user_id, String error_code) {
        this.parent_mo_no = parent_mo_no;
        this.child_item_no = child_item_no;
        this.slip_no = slip_no;
        this.label_qty = label_qty;
        this.actual_qty = actual_qty;
        this.error_desc = error_desc;
        this.pgm_name = pgm_name;
        this.chg_user_id = chg_user_id;
        this.error_code = error_code;
    }


}
