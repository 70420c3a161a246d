/*
 * Holds one month's gallery group: the raw date string that MonthGalleryAdapter formats and passes
 * on, plus that month's media items.
 */
package com.briririo.smarthome.business.workbench.gallery.bean;

import java.util.List;

public class GalleryMonthBean {
    private String date;
    private List<DataSource> list;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<DataSource> getList() {
        return list;
    }

    public void setList(List<DataSource> list) {
        this.list = list;
    }
}
