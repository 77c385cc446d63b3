package com.telrero.petbar_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telrero.petbar_android.util.UriPathResolver;
import com.telrero.petbar_android.view.ProfilePictureUploadView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Takes pictures and videos in and out of files: the camera and gallery intents, the square crop,
 * the output file a capture or a rendered sticker video goes to, and the clean-up done before an
 * image is uploaded (GPS data stripped, size reduced).
 */
public class MediaCaptureHelper {

    // The media types CameraPreviewActivity and the upload calls use
    private static final int MEDIA_TYPE_IMAGE = 17, MEDIA_TYPE_VIDEO = 18;

    // The longer side of an uploaded profile picture, in pixels
    private static final int MAX_IMAGE_SIDE = 1080;

    private static final String[] GPS_TAGS = {
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /** Where the camera writes, the cropped picture is kept, or the sticker video is rendered. */
    private File outputFile;

    /**
     * 17 for an image extension, 18 for a video one, -1 for anything else or none.
     */
    public static int extensionToMediaType(String extension) {
        if (extension == null) {
            return -1;
        }
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
                return MEDIA_TYPE_IMAGE;
            case "mp4":
            case "3gp":
            case "webm":
            case "mkv":
            case "mov":
                return MEDIA_TYPE_VIDEO;
            default:
                return -1;
        }
    }

    /**
     * True when the stream is a JPEG holding an Exif (APP1) segment. Reads from the stream's
     * current position; callers mark and reset it.
     */
    public static boolean hasExifData(InputStream stream) {
        try {
            if (stream.read() != 0xFF || stream.read() != 0xD8) {
                return false;
            }
            while (true) {
                int marker = stream.read();
                if (marker != 0xFF) {
                    return false;
                }
                int type = stream.read();
                // The image data starts at SOS (0xDA); no metadata segment follows it.
                if (type < 0 || type == 0xDA) {
                    return false;
                }
                int length = (stream.read() << 8) | stream.read();
                if (length < 2) {
                    return false;
                }
                if (type == 0xE1) {
                    byte[] header = new byte[6];
                    return stream.read(header) == 6 && new String(header, 0, 4, "US-ASCII").equals("Exif");
                }
                long toSkip = length - 2;
                while (toSkip > 0) {
                    long skipped = stream.skip(toSkip);
                    if (skipped <= 0) {
                        return false;
                    }
                    toSkip -= skipped;
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the image to a cache file and removes its GPS tags there. Returns null when that fails.
     */
    public static File saveStreamWithoutGps(Activity activity, InputStream stream) {
        try {
            File file = File.createTempFile("upload_", ".jpg", activity.getCacheDir());
            copyToFile(stream, file);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            for (String tag : GPS_TAGS) {
                exif.setAttribute(tag, null);
            }
            exif.saveAttributes();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns a JPEG copy no larger than MAX_IMAGE_SIDE on its longer side, or the file itself when
     * it is small enough or cannot be read as an image.
     */
    public static File downscaleImage(Activity activity, File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= MAX_IMAGE_SIDE) {
            return file;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return file;
        }
        float scale = (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        try {
            File result = File.createTempFile("scaled_", ".jpg", activity.getCacheDir());
            try (OutputStream out = new FileOutputStream(result)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return result;
        } catch (IOException e) {
            return file;
        } finally {
            bitmap.recycle();
        }
    }

    private static void copyToFile(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The current output file; a JPEG file in the app's picture folder when none was made yet.
     */
    public File getOutputFile(Context context) {
        if (outputFile == null) {
            outputFile = newFile(context, ".jpg");
        }
        return outputFile;
    }

    private static File newFile(Context context, String extension) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "capture_" + System.currentTimeMillis() + extension);
    }

    /**
     * Starts a new, empty MP4 output file for a rendered sticker video. False if it cannot be made.
     */
    public boolean prepareVideoFile(Context context) {
        outputFile = newFile(context, ".mp4");
        try {
            return outputFile.createNewFile() || outputFile.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The camera writes its picture to a new output file.
     */
    public Intent createImageCaptureIntent(Context context) {
        outputFile = newFile(context, ".jpg");
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", outputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public Intent createOpenImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * A gallery result carries the picture's URI; a camera result has none, the picture being in
     * the output file.
     */
    private Uri sourceUri(Context context, Intent data) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return Uri.fromFile(getOutputFile(context));
    }

    /**
     * Opens the square cropper; its result comes back to the activity under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void cropImage(Activity activity, Intent data) {
        CropImage.activity(sourceUri(activity, data)).setAspectRatio(1, 1).start(activity);
    }

    public void cropImageForFragment(Fragment fragment, Intent data) {
        CropImage.activity(sourceUri(fragment.requireContext(), data)).setAspectRatio(1, 1)
                .start(fragment.requireContext(), fragment);
    }

    /**
     * Copies the picture the result intent names into the output file.
     */
    public void resolveResultUri(Activity activity, Intent result) {
        Uri uri = result.getData();
        if (uri == null) {
            return;
        }
        File file = getOutputFile(activity);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                copyToFile(in, file);
            }
        } catch (IOException e) {
            outputFile = null;
        }
    }

    public void showImagePreview(Activity activity, ImageView view) {
        if (view != null && outputFile != null) {
            Glide.with(activity).load(outputFile).into(view);
        }
    }

    /**
     * The file behind the URI: its own path when the provider reveals one, otherwise a cache copy
     * of its content, or null when it cannot be read.
     */
    public File getFileFromUri(Context context, Uri uri) {
        String path = UriPathResolver.INSTANCE.getPath(context, uri);
        if (path != null) {
            return new File(path);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile("media_", null, context.getCacheDir());
            copyToFile(in, file);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uploads the picture at the URI as the profile picture of the profile with this login token;
     * the view shows the progress.
     */
    public void uploadProfilePicture(Activity activity, Uri image, ProfilePictureUploadView view, String loginToken) {
        File photo = getFileFromUri(activity, image);
        if (photo == null) {
            view.showUploadFailed();
            return;
        }
        new ApiHandler(activity).requestUploadUrl(photo.getName(), MEDIA_TYPE_IMAGE, view, loginToken, photo, null, null);
    }
}
