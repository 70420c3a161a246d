/*
 * Downloads an update APK on an AsyncTask and passes progress and outcome to a DownloadListener.
 * doInBackground streams the file at the AppUpdate's product model URL into the public Downloads
 * folder. It publishes percentages that onProgressUpdate hands to the listener on the main thread.
 * Errors and the target file are kept in the failed and downloadFile fields rather than returned,
 * and onPostExecute reads them to report 0 with the file or -1 with null. The static cancel helper
 * stops the tagged update request, the task and its dialog together.
 */
package com.briririo.smarthome.business.launch;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.briririo.smarthome.model.AppUpdate;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 主要说明 ：App更新APK文件下载任务工具类
 */
public class AppUpdateDownloader extends AsyncTask<AppUpdate, Integer, String> {
    /**
     * Set only in the catch blocks of doInBackground; onPostExecute reads it after the background
     * work ends.
     */
    private boolean failed = false;//下载是否是成功的标识
    /**
     * Assigned in doInBackground once the response stream opens; stays null if the connection
     * fails first, and failed is then already true.
     */
    private File downloadFile;//Apk文件
    private DownloadListener listener;//下载的回调接口
    private String fileName;//下载APK文件的存储文件名
    private Context context;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param listener 下载的回调接口
     * @param fileName APK文件的存储文件名
     */
    public AppUpdateDownloader(Context context, DownloadListener listener, String fileName) {
        this.context = context;
        this.listener = listener;
        this.fileName = fileName;
    }

    /**
     * 在线程池中开始执行异步任务
     */
    @Override
    protected String doInBackground(AppUpdate... params) {
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        // Only the first AppUpdate argument is used; its nested data and product model must be
        // non-null, or this throws before the try block.
        String url = params[0].getData().getProductmodel().getUrl();
        try {

            // getContentLength returns -1 when the server sends no length, and that later
            // suppresses every progress update.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            //获取Apk文件的字节数目
            int fileTotalSize = connection.getContentLength();
            //用输入流获取已下载的字节流
            bis = new BufferedInputStream(connection.getInputStream());
            // The FileOutputStream below truncates any existing file of this name, so an earlier
            // download is overwritten, not appended to.
            downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment
                                    .DIRECTORY_DOWNLOADS) +
                            "/" + fileName);
            if (!downloadFile.exists()) {
                //如果文件的父级文件夹不存在
                if (!downloadFile.getParentFile().exists()) {
                    //就新建父级文件夹
                    downloadFile.getParentFile().mkdirs();
                }
                //创建APK文件
                downloadFile.createNewFile();
            }
            //通过输出流把字节数据写入到本地Apk安装包
            fos = new FileOutputStream(downloadFile);
            byte[] buf = new byte[4096];
            int len = 0;
            long readedTotalSize = 0;
            //循环读取下载的字节数据
            while ((len = bis.read(buf)) != -1) {
                //统计已下载的字节数目
                readedTotalSize += len;
                //用已下载的字节长度除以文件的总长度乘以100，得到下载百分比
                if (fileTotalSize > 0) {
                    // readedTotalSize is a long, so 100 * readedTotalSize neither overflows nor
                    // truncates to zero; e.g. 250000 of 1000000 bytes gives 25000000 / 1000000 =
                    // 25.
                    int progress = (int) (100 * readedTotalSize / fileTotalSize);
                    //通过回调方法告知调用者当前下载的进度
                    publishProgress(progress);
                }
                //通过FileOutputStream输出流写到本地
                fos.write(buf, 0, len);
                //刷新一下
                fos.flush();
            }
            //全部写完了再刷一次，安全关闭IO流
            fos.flush();
            fos.close();
            bis.close();
        } catch (MalformedURLException e) {
            ViseLog.e(e.toString());
            failed = true;
        } catch (IOException e) {
            ViseLog.e(e.toString());
            failed = true;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                ViseLog.e(e.toString());
            }
        }
        // The result is always null; the outcome travels through failed and downloadFile instead.
        return null;
    }

    /**
     * 修改下载进度
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread; each publishProgress call carries one value, so only values[0]
        // is read.
        listener.onProgress(values[0]);
    }

    /**
     * 异步任务结束后回调，返回结果
     */
    @Override
    protected void onPostExecute(String s) {
        // Connectivity is checked when the task finishes, so no active network at that moment
        // reports -1 even if every byte was written.
        super.onPostExecute(s);
        //如果网络可用且没有下载失败就回调成功，否则回调失败
        if (!(isNetworkAvailable()) || failed) {
            listener.onResult(-1, null);
        } else {
            listener.onResult(0, downloadFile);
        }
    }

    /**
     * For a screen that closes: stops its update check ("App_aupdate"), its download and its
     * progress dialog.
     */
    public static void cancel(AppUpdateDownloader downloader, Dialog progressDialog) {
        // Cancels the ViseHttp requests under this tag whether or not a download task exists.
        ViseHttp.cancelTag("App_aupdate");
        // Both arguments may be null. Once cancelled, AsyncTask skips onPostExecute, so the
        // listener gets no result.
        if (downloader != null) {
            downloader.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 判断是否有网络信号
     */
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * 主要功能 ： App更新apk文件下载的回调接口
     */
    public interface DownloadListener {

        /**
         * 主要功能 ：下载结果回调方法，0为成功，-1为失败
         * @param resultCode 结果码
         * @param file APK文件
         */
        void onResult(int resultCode, File file);

        /**
         * 主要功能 ：下载进度变化的回调
         * @param progress 文件下载的进度值
         */
        void onProgress(int progress);
    }

}
