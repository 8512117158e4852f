/*
 * Workshop record used as a spinner item. getId returns ws_no and getName returns ws_desc, so
 * SpinAdapter shows the description, findItem searches by workshop number, and two records with
 * the same ws_no are equal. Settings holds one of these in its workShopNo field. Unlike
 * UserLogin_list, it has no user or shift fields but carries an interlock value.
 */
package com.bravonor.bta500.lib;

public class WorkShopNo extends SpinObject {

    private String ws_cd;               // 作業場コード
    private String ws_no;               // 工程番号
    private String mc_line_no;          // 部課コード
    private String ws_desc;             // WS名
    private String upd_date;            // 更新日
    private String upd_user_id;         // 更新ユーザID
    private String print_preset;        // プリセット値
    private String interlock;           // インターロック

    /**
     * Stores eight strings in a fixed order without checks.
     */
    public WorkShopNo(String ws_cd, String ws_no, String mc_line_no, String ws_desc, String upd_date, String upd_user_id, String print_preset, String interlock) {
        this.ws_cd = ws_cd;
        this.ws_no = ws_no;
        this.mc_line_no = mc_line_no;
        this.ws_desc = ws_desc;
        this.upd_date = upd_date;
        this.upd_user_id = upd_user_id;
        this.print_preset = print_preset;
        this.interlock = interlock;
    }

    public String getWs_cd() {
        return ws_cd;
    }

    public void setWs_cd(String ws_cd) {
        this.ws_cd = ws_cd;
    }

    public String getWs_no() {
        return ws_no;
    }

    /**
     * Changing ws_no also changes getId, and with it this record's equality and findItem match.
     */
    public void setWs_no(String ws_no) {
        this.ws_no = ws_no;
    }

    public String getMc_line_no() {
        return mc_line_no;
    }

    public void setMc_line_no(String mc_line_no) {
        this.mc_line_no = mc_line_no;
    }

    public String getWs_desc() {
        return ws_desc;
    }

    public void setWs_desc(String ws_desc) {
        this.ws_desc = ws_desc;
    }

    public String getUpd_date() {
        return upd_date;
    }

    public void setUpd_date(String upd_date) {
        this.upd_date = upd_date;
    }

    public String getUpd_user_id() {
        return upd_user_id;
    }

    public void setUpd_user_id(String upd_user_id) {
        this.upd_user_id = upd_user_id;
    }

    public String getPrint_preset() {
        return print_preset;
    }

    public void setPrint_preset(String print_preset) {
        this.print_preset = print_preset;
    }

    /**
     * The id is the workshop number, so SpinAdapter.findItem expects a ws_no value.
     */
    @Override
    public String getId() {
        return getWs_no();
    }

    @Override
    public String getName() {
        return getWs_desc();
    }

    public String getInterlock() {
        return interlock;
    }

    public void setInterlock(String interlock) {
        this.interlock = interlock;
    }
}
