/*
 * Collects .jpg files from a "screenshot" subfolder of each given directory, groups them by the
 * year-month in their names, and delivers month albums newest first to a LoadCallback on the UI
 * thread. Items carry only a path, with no thumbnail, and are marked as not video. A "record"
 * folder is matched but adds nothing.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.content.Context;
import android.os.AsyncTask;

import com.briririo.smarthome.business.workbench.gallery.bean.DataSource;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ScreenshotLoadTask extends AsyncTask<String[],Void,List<GalleryMonthBean>> {

    private LoadCallback callback;
    private Context context;

    public ScreenshotLoadTask(LoadCallback callback, Context context){
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected List<GalleryMonthBean> doInBackground(String[]... params) {
        return loadScreenshots(params);
    }

    /**
     * Only the first array passed to execute is read. Files with the same key from several roots
     * share one list, in root order.
     */
    protected List<GalleryMonthBean> loadScreenshots(String[]...values){
        List<GalleryMonthBean> monthAlbums = new ArrayList<>();
        Map<String,List<File>> dataSourceMap = new HashMap<>();

        for (String path : values[0]){
            File folder = new File(path);
            File[] mediaList = folder.listFiles();

            if (mediaList == null) continue;

            for (File mFile : mediaList){
                if (mFile.getName().equals("screenshot")) {
                    // Sorting before grouping keeps each month's files in descending name order.
                    TreeSet<File> screenshots = sortByNameDescending(mFile.listFiles());
                    for (File mScreenshot : screenshots){
                        if (mScreenshot.getName().endsWith(".jpg")) {
                            String key = getDateKey(mScreenshot);
                            if (!dataSourceMap.containsKey(key)){
                                dataSourceMap.put(key, new ArrayList<File>());
                            }
                            dataSourceMap.get(key).add(mScreenshot);
                        }
                    }

                } else if (mFile.getName().equals("record")){

                }
            }
        }

        // Keys come out in reverse string order, so a "" key from an unparseable name comes last.
        Iterator<String> iterator = sortDescending(dataSourceMap.keySet()).iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            GalleryMonthBean monthAlbum = new GalleryMonthBean();
            monthAlbum.setDate(key);
            monthAlbum.setList(new ArrayList<DataSource>());
            for (File file : dataSourceMap.get(key)){
                DataSource dataSource = new DataSource();
                dataSource.setUrl(file.getPath());
                dataSource.setThumbnail(null);
                dataSource.setIsVideo(false);
                monthAlbum.getList().add(dataSource);
            }
            monthAlbums.add(monthAlbum);
        }

        return monthAlbums;
    }

    /**
     * Called from onPostExecute on the main thread, then hands the same list to the callback.
     */
    protected void deliverAlbums(List<GalleryMonthBean> albums) {
        super.onPostExecute(albums);
        callback.onAlbumsLoaded(albums);

    }

    @Override
    protected void onPostExecute(List<GalleryMonthBean> albumList) {
        deliverAlbums(albumList);
    }

    /**
     * 对SET的key降序排列
     */
    private TreeSet<String> sortDescending(Set<String> paths) {
        TreeSet<String> treeSet = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        for (String path : paths)
            treeSet.add(path);

        return treeSet;
    }

    private TreeSet<File> sortByNameDescending(File[] files){
        TreeSet<File> descTree = new TreeSet<>(new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return rhs.getName().compareTo(lhs.getName());
            }
        });

        for (File file : files){
            descTree.add(file);
        }

        return descTree;
    }

    /**
     * Joins the second and third dash-separated fields, so the example below gives "2017-03". A
     * name with fewer than three fields maps to "".
     */
    public String getDateKey(File file){
        //365133-2017-03-29-10-26-48.jpg
        String[] retArr = file.getName().split("-");

        if (retArr.length < 3) return "";

        return retArr[1]+"-"+retArr[2];
    }
}
