/*
 * Carries one child item label: sixteen values fixed by the constructor and two quantities filled
 * in later through setters. A few getters expose the values the screen needs, and toString packs
 * every field into one JSON object string under upper-case keys. No field is checked or converted,
 * so whatever the parser passes in goes out unchanged.
 */
package com.bravonor.bta500.lib;

import org.json.JSONObject;

/**
 * A child item label as ComponentDetailActivity parses it from one of its three layouts. Label
 * qty is what the label was printed with; actual qty is what stays on it and using qty what this
 * scan takes. toString is the trace record sent with a label confirm.
 */
public class LabelInfo {
    private String label_type;
    private String slip_no;
    private String lot_no;
    private String child_item_no;
    private String child_item_name;
    private String supplier_cd;
    private String po_no;
    private String printlabel_date;     // yyyyMMdd
    private Double label_qty;
    private String ref_no1;
    private String ref_no2;
    private String ref_no3;
    private String printlabel_time;     // HHmmss, or "0"
    private String ext_no1;
    private String ext_no2;
    private String ext_no3;
    /**
     * actual_qty and using_qty are not constructor arguments, so they stay null until
     * setActual_qty and setUsing_qty run, and until then toString leaves their keys out.
     */
    private Double actual_qty;
    private Double using_qty;

    public LabelInfo(String label_type, String slip_no, String lot_no, String child_item_no, String child_item_name, String supplier_cd, String po_no, String printlabel_date, Double label_qty, String ref_no1, String ref_no2, String ref_no3, String printlabel_time, String ext_no1, String ext_no2, String ext_no3) {
        this.label_type = label_type;
        this.slip_no = slip_no;
        this.lot_no = lot_no;
        this.child_item_no = child_item_no;
        this.child_item_name = child_item_name;
        this.supplier_cd = supplier_cd;
        this.po_no = po_no;
        this.printlabel_date = printlabel_date;
        this.label_qty = label_qty;
        this.ref_no1 = ref_no1;
        this.ref_no2 = ref_no2;
        this.ref_no3 = ref_no3;
        this.printlabel_time = printlabel_time;
        this.ext_no1 = ext_no1;
        this.ext_no2 = ext_no2;
        this.ext_no3 = ext_no3;
    }

    @Override
    public String toString() {
        // As in NstErrorLog, a null field leaves its key out.
        JSONObject json = new JSONObject();
        // JSONObject.put throws for a NaN or infinite Double; the catch then returns only the keys
        // put before that one.
        try {
            json.put("LABEL_TYPE", label_type);
            json.put("SLIP_NO", slip_no);
            json.put("LOT_NO", lot_no);
            json.put("CHILD_ITEM_NO", child_item_no);
            json.put("CHILD_ITEM_NAME", child_item_name);
            json.put("SUPPLIER_CD", supplier_cd);
            json.put("PO_NO", po_no);
            json.put("LABELPRINT_DATE", printlabel_date);
            json.put("LABELPRINT_TIME", printlabel_time);
            json.put("LABEL_QTY", label_qty);
            // actual_qty goes out under LABEL_OUTSTANDING_QTY, not under a key that matches its
            // own name.
            json.put("LABEL_OUTSTANDING_QTY", actual_qty);
            json.put("USING_QTY", using_qty);
            json.put("REF_NO1", ref_no1);
            json.put("REF_NO2", ref_no2);
            json.put("REF_NO3", ref_no3);
            json.put("EXT_NO1", ext_no1);
            json.put("EXT_NO2", ext_no2);
            json.put("EXT_NO3", ext_no3);
        } catch (Exception ex) {ex.printStackTrace();}
        return json.toString();
    }

    /**
     * Only the child item, slip, print date and the three quantities have getters; label type,
     * lot, supplier, PO, time, ref and ext values leave the object only through toString.
     */
    public String getChild_item_no() {
        return child_item_no;
    }

    public String getChild_item_name() {
        return child_item_name;
    }

    public String getSlip_no() {
        return slip_no;
    }

    public String getPrintlabel_date() {
        return printlabel_date;
    }

    public Double getLabel_qty() {
        return label_qty;
    }

    public Double getActual_qty() {
        return actual_qty;
    }

    public void setActual_qty(Double actual_qty) {
        this.actual_qty = actual_qty;
    }

    public Double getUsing_qty() {
        return using_qty;
    }

    public void setUsing_qty(Double using_qty) {
        this.using_qty = using_qty;
    }
}
