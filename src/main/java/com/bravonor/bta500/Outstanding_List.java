package com.bravonor.bta500;

/**
 * One component that falls short of a completion: its item no and the usage still missing.
 */
public class Outstanding_List {
    public String item_no;
    private String qty;

    public Outstanding_List(String item_no, String qty) {
        this.item_no = item_no;
        this.qty = qty;
    }

    public String getQty() {
        return qty;
    }
}
