/*
 * Walks media folders on disk in the background, groups the files into month albums of DataSource
 * items, and hands the newest-first list to a LoadCallback on the UI thread. doInBackground runs
 * buildAlbums, which asks groupFilesByDir for a month-to-paths map for each root and builds one
 * GalleryMonthBean per month. Recordings get an mm:ss duration and a 100x100 frame thumbnail from
 * MediaMetadataRetriever, while screenshots get no thumbnail. onPostExecute forwards the result
 * through deliverAlbums to the listener.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.business.workbench.gallery.bean.DataSource;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class GalleryLoadTask extends AsyncTask<String[],Void,List<GalleryMonthBean>> {

    private static final String tag = GalleryLoadTask.class.getSimpleName().toLowerCase();
    private LoadCallback listener;
    private Context context;

    public GalleryLoadTask(LoadCallback listener, Context context){
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<GalleryMonthBean> doInBackground(String[]... strings) {

        return buildAlbums(strings);
    }

    /**
     * Only the first array passed to execute is read. Each root is scanned on its own, so a month
     * found under two roots becomes two beans with the same date.
     */
    protected List<GalleryMonthBean> buildAlbums(String[]... strings) {

        Bitmap thumbnailBitmap;


        List<GalleryMonthBean> GalleryMonthBeans = new ArrayList<>();
        Map<String, List<DataSource>> sourceMaps = new HashMap<>();

        for (String doorBellPath : strings[0]) {

            HashMap<String,List<String>> dateListMap = groupFilesByDir(new File(doorBellPath));

            // groupFilesByDir returns null when the root cannot be listed and an empty map when it
            // is not a directory, and both cases just skip the root.
            if (dateListMap == null || dateListMap.size() <= 0) continue;

            for (String date : dateListMap.keySet()) {
                List<DataSource> dataSourceLists = new ArrayList<>();

                GalleryMonthBean galleryMonthBean = new GalleryMonthBean();
                galleryMonthBean.setDate(date);

                // A TreeSet collapses duplicate paths and orders them in reverse string order.
                for (String path : sortDescending(dateListMap.get(date))) {
                    DataSource dataSource = new DataSource();
                    thumbnailBitmap = null;


                    // The type is chosen by a substring anywhere in the absolute path. A path
                    // matching neither keyword keeps a null thumbnail and never has isVideo set.
                    if (path.contains("record")) {

                        String wholePathTime = formatDuration(path);
                        // A recording whose duration cannot be read is left out of the album.
                        if (wholePathTime.isEmpty()) continue;
                        dataSource.setVideoTime(wholePathTime);
                        thumbnailBitmap = createThumbnail(path, 100, 100);
                        dataSource.setIsVideo(true);
                    } else if (path.contains("screenshot")) {
                        thumbnailBitmap = null;
                        dataSource.setIsVideo(false);
                    }


                    dataSource.setThumbnail(thumbnailBitmap);
                    dataSource.setUrl(path);
                    dataSource.setIsSelected(false);
                    dataSourceLists.add(dataSource);
                }

                galleryMonthBean.setList(dataSourceLists);
                if (dataSourceLists.size() > 0)
                    GalleryMonthBeans.add(galleryMonthBean);
            }

        }

        // Keys are compared as strings, so "2017-10" comes before "2017-03".
        Collections.sort(GalleryMonthBeans, new Comparator<GalleryMonthBean>() {
            @Override
            public int compare(GalleryMonthBean lhs, GalleryMonthBean rhs) {
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });

        return GalleryMonthBeans;
    }


    /**
     * Runs on the main thread through onPostExecute and passes the list to the listener.
     */
    protected void deliverAlbums(List<GalleryMonthBean> albums) {
        super.onPostExecute(albums);
        listener.onAlbumsLoaded(albums);

    }

    @Override
    protected void onPostExecute(List<GalleryMonthBean> albumList) {
        deliverAlbums(albumList);
    }



    /**
     * OPTIONS_RECYCLE_INPUT frees the full-size frame once it has been scaled. Errors from
     * setDataSource reach the caller, while errors from release are swallowed.
     */
    private Bitmap createThumbnail(String filePath, int width, int height) {
        MediaMetadataRetriever media_metadata_retriever = new MediaMetadataRetriever();
        try {
            media_metadata_retriever.setDataSource(filePath);
            Bitmap srcBitmap = media_metadata_retriever.getFrameAtTime();
            return ThumbnailUtils.extractThumbnail(srcBitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } finally {
            try {
                media_metadata_retriever.release();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * METADATA_KEY_DURATION is in milliseconds. For example, "125000" is 125 s, which gives minute
     * 2 and second 5, so the result is "02:05". Any retriever failure leaves the duration empty,
     * and buildAlbums then skips the file.
     */
    private String formatDuration(String file) {
        String duration = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                mmr.setDataSource(file, new HashMap<String, String>());
            } else {
                mmr.setDataSource(file);
            }
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
        } catch (Exception e) {
            try {
                mmr.release();

            } catch (Exception ex) {
            }
        }
        if (duration == null || duration.isEmpty()) {
            return "";
        }
        // Minutes are not wrapped into hours, so 6000000 ms yields "100:00".
        int minValue = Integer.parseInt(duration) / 1000 / 60;
        int secValue = Integer.parseInt(duration) / 1000 %60;

        if (minValue < 10) {
        duration = "0" +minValue +":";
        }else
            duration = minValue + ":";
        if(secValue<10){
        duration = duration + "0" + secValue;
        }else
            duration = duration + secValue;
        return duration;
    }

    /**
     * The month key is the last seven characters of each first-level directory's path, for example
     * ".../2017-03" gives "2017-03". Files from all its subfolders merge into one list.
     */
    public static HashMap<String, List<String>> groupFilesByDir(File file) {
        HashMap<String, List<String>> map = new HashMap<>();

        if (!file.isDirectory()) return map;

        File[] files = file.listFiles();
        if (files == null) return null;
//        遍历每个catlog
        for (int i = 0; i < files.length; i++) {

            File[] fileListCatLog = files[i].listFiles();
            if (fileListCatLog == null) continue;
            // 遍历具体的文件
            for (int j = 0; j < fileListCatLog.length; j++) {
                // 父目录路径的最后7位作为月份键
                String filePath = fileListCatLog[j].getParentFile().getAbsolutePath();
                String month = filePath.substring(filePath.length() - 7);


                File[] fileList = fileListCatLog[j].listFiles();
                if (fileList == null) continue;
                List<String> mediaPath = new ArrayList<>();

                if (!map.isEmpty() && map.get(month) != null)

                    mediaPath = map.get(month);

                for (int k = 0; k < fileList.length; k++) {
                    String path = fileList[k].getAbsolutePath();
                    // Only files over 2048 bytes are kept. The key is still stored when every file
                    // is filtered out, and buildAlbums drops that empty month.
                    if (FileUtils.getFileSize(new File(path)) > 2 * 1024)
                        mediaPath.add(path);
                    map.put(month, mediaPath);

                }
            }

        }
        return map;
    }

    private TreeSet<String> sortDescending(List<String> paths) {
        TreeSet<String> treeSet = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
        treeSet.addAll(paths);
        return treeSet;
    }


}
