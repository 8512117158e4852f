package com.bravonor.bta500.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * A scanned job card of eleven fields: production date, workshop code, workshop no, workshop 2D,
 * sequence code, item no, item name, target qty, parent item no, parent item name and box qty.
 * The web API reply to the card adds the document no, status, step status and totals.
 */
public class ScheduleQRCode {
    public enum ScheduleStatus {
        NEW(0),
        NOT_COMPLETED(1),
        COMPLETED(2);

        private final int id;
        ScheduleStatus(int id){ this.id = id;}

        /**
         * Returns null for an id with no status.
         */
        public static ScheduleStatus fromId(int id){
            for (ScheduleStatus type: values()){
                if (type.id==id) return type;
            }
            return null;
        }
    }

    /**
     * OK: the job's previous step is done.
     */
    public enum ScheduleStepStatus {
        OK(1);

        private final int id;
        ScheduleStepStatus(int id){ this.id = id;}

        public static ScheduleStepStatus fromId(int id){
            for (ScheduleStepStatus type: values()){
                if (type.id==id) return type;
            }
            return null;
        }
    }

    private Map<String, String> elements = new HashMap<>();
    private String documentNo;
    private ScheduleStatus status;
    private ScheduleStepStatus stepStatus;
    private String totalQty;
    private String totalNg;
    private String data_Char8;
    private SerialNo serialNo;

    /**
     * The delimiter is a regular expression, as in String.split. The production date doubles as
     * the completion lot.
     */
    public ScheduleQRCode(String data, String delimiter) {
        String[] tokens = data.split(delimiter);
        elements.put("ws_cd", tokens[1]);
        elements.put("ws_2d", tokens[3]);
        elements.put("item_no", tokens[5]);
        elements.put("item_desc", tokens[6]);
        elements.put("parenti_no", tokens[8]);
        elements.put("parenti_desc", tokens[9]);
        elements.put("compl_lot", tokens[0]);
    }

    public Map<String, String> getElements() {
        return elements;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public ScheduleStatus getStatus() {
        return status;
    }

    public void setStatus(ScheduleStatus status) {
        this.status = status;
    }

    public ScheduleStepStatus getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(ScheduleStepStatus stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(String totalQty) {
        this.totalQty = totalQty;
    }

    public String getTotalNg() {
        return totalNg;
    }

    public void setTotalNg(String totalNg) {
        this.totalNg = totalNg;
    }

    public String getData_Char8() {
        return data_Char8;
    }

    public void setData_Char8(String data_Char8) {
        this.data_Char8 = data_Char8;
    }

    public SerialNo getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(SerialNo serialNo) {
        this.serialNo = serialNo;
    }
}
