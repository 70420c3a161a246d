/*
 * Gets a picture from the gallery or the camera, crops it, and loads it back scaled down, working
 * inside the given Activity. selectPicture and takePhoto first request the storage and camera
 * permissions, then start the gallery or the camera for a result. The hosting activity passes that
 * result to startCrop, which launches a crop screen that writes to a fixed file; getResultUri
 * returns that file's URI afterwards. photoFile carries state from openCamera to startCrop, and
 * resultUri from startCrop to getResultUri, so one instance must serve the whole sequence.
 * loadScaledBitmap decodes a URI with a power-of-two sample size chosen from a side limit.
 */
package com.briririo.smarthome.business.family.familyedit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.olympia.babyruf.R;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 相片选择
 *
 */
public class ImagePicker {

    /**
     * Set by openCamera and read by startCrop when the request code is 1; null until a photo file
     * has been created.
     */
    private File photoFile;
    private final String filePrefix = "briririo_output";
    private final String cropFilePrefix = "crop_output";
    private Activity activity;
    /**
     * URI of the crop output, set each time startCrop runs and null before that.
     */
    private Uri resultUri;

    /**
     * Screen sides are stored by length rather than as x and y, so the crop shape is the same in
     * portrait and landscape.
     */
    private int screenShortSide;
    private int screenLongSide;

    public ImagePicker(Activity activity) { // 上下文环境
        this.activity = activity;

        Point p = new Point();
        // getRealSize includes the system bars, so a 1080 x 2340 screen gives sides 1080 and 2340
        // whichever way it is held.
        activity.getWindowManager().getDefaultDisplay().getRealSize(p);

        if (p.x > p.y) {
            this.screenShortSide = p.y;
            this.screenLongSide = p.x;
        }
        else {
            this.screenShortSide = p.x;
            this.screenLongSide = p.y;
        }
    }

    /**
     * 选择图片
     * @param reason 权限说明
     */
    public void selectPicture(String reason) {
        // Action 0 opens the gallery once the camera permission is granted.
        checkPermissionThen(0,reason);
    }

    /**
     * 照相
     * @param reason 权限说明
     */
    public void takePhoto(String reason) {
        // Action 1 opens the camera once the camera permission is granted.
        checkPermissionThen(1,reason);
    }

    /**
     * 剪切
     * @param requestCode
     * @param data
     */
    public void startCrop(int requestCode, Intent data) {
        // 获取要crop的图像
        Uri uri;

        // Request code 1 takes the image the camera wrote to photoFile; any other code takes the
        // URI picked in the gallery from the result intent.
        if(requestCode == 1) {
            if(photoFile != null && photoFile.exists()) {
                uri = toContentUri(photoFile);
            }
            else {
                AppLogger.log("Picture to crop can not found : " + (photoFile != null ? photoFile.getPath() : null));
                return;
            }
        }
        else {
            if(data != null) {
                // The picked URI is resolved to a file path and turned back into a URI through
                // toContentUri, so both branches give the crop screen the same kind of URI.
                uri = toContentUri(new File(com.briririo.cameramodule.util.FileUtils.getPathFromUri(activity,data.getData())));
            }
            else {
                AppLogger.log("intent data is null, can not get uri picture to crop");
                return;
            }
        }

        // Android支持的Crop操作
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        // 设置裁剪参数
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true); // 是否保留比例
        // Aspect and output size are the full short side by a quarter of the long side; on a 1080
        // x 2340 screen that is 1080 x 585, a wide strip.
        intent.putExtra("aspectX", this.screenShortSide);
        intent.putExtra("aspectY", this.screenLongSide/4);

        // 输出图片大小
        intent.putExtra("outputX",this.screenShortSide);
        intent.putExtra("outputY",this.screenLongSide/4);

        intent.putExtra("noFaceDetection", false);

        // 设置输出路径
        this.resultUri = toContentUri(createCropFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Grant read/write uri permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the output is a FileProvider content URI, so the camera package and
            // whichever app handles the intent get read and write access to it.
            activity.grantUriPermission("com.android.camera", resultUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The crop result reaches the activity's onActivityResult with request code 1003, and the
        // image is then at getResultUri.
        activity.startActivityForResult(intent, 1003);
    }

    private File createCropFile() {
        // This is the same directory createImageFile uses; mkdirs runs only when the directory is
        // missing.
        File storageDir = new File(FileUtils.appDir(activity, Environment.DIRECTORY_PICTURES), "OriPicture");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, this.cropFilePrefix + ".jpg");
    }

    // 将File转换为ContentUri
    private Uri toContentUri(File file) {
        // From Android N, file URIs can no longer be handed to other apps, so a content URI is
        // built through the FileProvider; the file must lie under a path that provider shares.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, "com.briririo.fileprovider", file);
        }

        return Uri.fromFile(file);
    }

    private void checkPermissionThen(final int action, final String reason) {
        // Requests the storage write, storage read and camera permissions in one call.
        PermissionManager.instance().with(activity).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                // Only the callback for the camera permission starts the action; callbacks for the
                // other permission names do nothing.
                if (permissionName.equals(Manifest.permission.CAMERA)) {
                    switch (action) {
                        case 0:
                            openGallery();
                            break;
                        case 1:
                            openCamera();
                            break;
                    }
                }
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                // 不允许
                OkCancelDialog dialog = new OkCancelDialog(activity, reason,activity.getResources().getString(R.string.commonCancelBtnLabel),
                        activity.getResources().getString(R.string.permissionSettingLabel));
                // Back presses and outside taps can't dismiss the dialog. Confirm exits the whole
                // app through AppManager, and cancel opens this app's system settings page.
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener(){

                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings();
                    }
                });

                dialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                // 不再询问
                OkCancelDialog dialog = new OkCancelDialog(activity, reason,activity.getResources().getString(R.string.commonCancelBtnLabel),
                        activity.getResources().getString(R.string.permissionSettingLabel));
                // This is the same dialog as for a refusal, shown when the user has told the
                // system not to ask again.
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener(){

                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings();
                    }
                });

                dialog.show();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app makes the settings screen open this app's details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    private void openGallery() { // 打开图库
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image URI comes back in the result intent with request code 1002.
        activity.startActivityForResult(intent, 1002);
    }

    private void openCamera() {
        // Kept in the field so that startCrop can find the photo after the camera returns.
        photoFile = this.createImageFile();

        // createImageFile returns null on an IOException, and then no camera is started.
        if (photoFile == null) {
            return;
        }

        Uri photoURI = toContentUri(photoFile);

        // 打开手机相机
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With EXTRA_OUTPUT the camera writes the full-size photo to this URI instead of returning
        // a thumbnail in the result intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The result comes back with request code 1001.
        activity.startActivityForResult(takePhotoIntent, 1001);
    }

    /**
     * Set once startCrop has run; the file holds the cropped image only after the crop screen has
     * finished.
     */
    public Uri getResultUri() {
        return resultUri;
    }

    /* Create an image file */
    private File createImageFile() {
        String imageFileName = this.filePrefix;
        File photoFile = null;

        try {
            File storageDir = new File(FileUtils.appDir(activity, Environment.DIRECTORY_PICTURES), "OriPicture");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            // createTempFile adds random digits to filePrefix, so each photo gets its own name;
            // the delete and createNewFile that follow leave an empty file at that same path.
            photoFile = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            if (photoFile.exists()) {
                photoFile.delete();
            }
            photoFile.createNewFile();

        } catch (IOException e) {
            AppLogger.log(e.toString());
            return null;
        }

        return photoFile;
    }

    // 加载缩放之后的图像
    public Bitmap loadScaledBitmap(Uri uri, int maxSide) throws IOException {
        // The stream is decoded twice: first only the bounds, to learn the size, then the pixels
        // with a sample size. It is reopened because the first pass consumed it.
        InputStream is = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inDither = true;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.decodeStream(is, null, bounds);
        is.close();

        // BitmapFactory reports -1 sizes when the stream can't be decoded as an image, and null is
        // then returned.
        if (bounds.outWidth == -1 || bounds.outHeight == -1) {
            return null;
        }

        // Despite its name, ratio starts out as the longer image side.
        double ratio = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

        if(ratio > maxSide) {
            // The cast applies to ratio alone, so this is integer division: a 4000 x 3000 image
            // with maxSide 1000 gives 4, and a longer side of 3500 gives 3.
            ratio = (int) ratio / maxSide;
        } else {
            // Images whose longer side fits within maxSide are decoded at full size.
            ratio = 1.0f;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 4 decodes a 4000 x 3000 image as 1000 x 750.
        opts.inSampleSize = calculateSampleSize(ratio);
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        is = activity.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
        is.close();

        return bmp;
    }

    // 计算采样率，取不大于比例的2的幂
    private static int calculateSampleSize(double ratio) {
        // Rounds down to a power of two: ratio 3 gives 2 and ratio 4 gives 4. Anything below 1
        // gives n = 0, whose highest bit is 0, so 1 is returned.
        int n = (int) Math.floor(ratio);
        int c = Integer.highestOneBit(n);
        return (c == 0) ? 1 : c;
    }
}
