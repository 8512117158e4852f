/*
 * Concrete user login entry built from ten strings and exposed through SpinObject_UserLogin's
 * getters, plus setters. SpinAdapter_UserLogin shows its ws_desc as the label and uses ws_no both
 * for findItem and for equality. Settings can hold a list of these through setUserLogin_list.
 */
package com.bravonor.bta500.lib;

public class UserLogin_list extends SpinObject_UserLogin {

    /**
     * Package-private, so classes in this package can read and write these fields directly as well
     * as through the accessors.
     */
    String user_id;// ユーザID
    String user_name;// ユーザ名
    String shift;// シフト
    String ws_cd;// 作業場コード
    String ws_no;// 工程番号
    String mc_line_no;// 部課コード
    String ws_desc;// WS名
    String upd_date;// 更新日
    String upd_user_id;// 更新ユーザID
    String print_preset;// プリセット値

    /**
     * Takes ten strings in a fixed order and checks none of them; since all share one type,
     * swapped arguments still compile.
     */
    public UserLogin_list(String user_id, String user_name, String shift, String ws_cd, String ws_no, String mc_line_no, String ws_desc, String upd_date, String upd_user_id, String print_preset) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.shift = shift;
        this.ws_cd = ws_cd;
        this.ws_no = ws_no;
        this.mc_line_no = mc_line_no;
        this.ws_desc = ws_desc;
        this.upd_date = upd_date;
        this.upd_user_id = upd_user_id;
        this.print_preset = print_preset;
    }

    @Override
    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    @Override
    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    @Override
    public String getWs_cd() {
        return ws_cd;
    }

    public void setWs_cd(String ws_cd) {
        this.ws_cd = ws_cd;
    }

    @Override
    public String getWs_no() {
        return ws_no;
    }

    /**
     * ws_no is the equality and findItem key, so changing it changes which items this entry
     * matches.
     */
    public void setWs_no(String ws_no) {
        this.ws_no = ws_no;
    }

    @Override
    public String getMc_line_no() {
        return mc_line_no;
    }

    public void setMc_line_no(String mc_line_no) {
        this.mc_line_no = mc_line_no;
    }

    @Override
    public String getWs_desc() {
        return ws_desc;
    }

    public void setWs_desc(String ws_desc) {
        this.ws_desc = ws_desc;
    }

    @Override
    public String getUpd_date() {
        return upd_date;
    }

    public void setUpd_date(String upd_date) {
        this.upd_date = upd_date;
    }

    @Override
    public String getUpd_user_id() {
        return upd_user_id;
    }

    public void setUpd_user_id(String upd_user_id) {
        this.upd_user_id = upd_user_id;
    }

    @Override
    public String getPrint_preset() {
        return print_preset;
    }

    public void setPrint_preset(String print_preset) {
        this.print_preset = print_preset;
    }
}
