/*
 * Stand-in for pl.aprilapps.easyphotopicker.EasyImage of EasyImage 3, which is not served here.
 * Opens the system camera (the photo is written to a MediaStore entry) or the system gallery
 * picker, and on the activity result copies the picked images into files in the app's cache and
 * hands them to the callback. The camera's MediaStore entry is removed again unless images are to
 * be kept in the public gallery.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {

    private static final int REQUEST_GALLERY = 0b1101101100000 + (1 << 12);
    private static final int REQUEST_CAMERA = 0b1101101100000 + (1 << 13);

    private final Context context;
    private final boolean copyImagesToPublicGalleryFolder;
    private final boolean allowMultiple;
    private Uri cameraUri;

    private EasyImage(Context context, boolean copyImagesToPublicGalleryFolder, boolean allowMultiple) {
        this.context = context.getApplicationContext();
        this.copyImagesToPublicGalleryFolder = copyImagesToPublicGalleryFolder;
        this.allowMultiple = allowMultiple;
    }

    public static class Builder {
        private final Context context;
        private boolean copyImagesToPublicGalleryFolder = false;
        private boolean allowMultiple = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            copyImagesToPublicGalleryFolder = copy;
            return this;
        }

        public Builder allowMultiple(boolean allow) {
            allowMultiple = allow;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(context, copyImagesToPublicGalleryFolder, allowMultiple);
        }
    }

    /**
     * Only fragments are served here; the library also offers Activity overloads of this method
     * and of openGallery.
     */
    public void openCameraForImage(Fragment fragment) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The camera writes straight into a new MediaStore entry, whereas the library has it write
        // to a private file shared through its own FileProvider and copies that to the public
        // gallery only when asked.
        cameraUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        fragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /** Results of other requests are ignored. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                     DefaultCallback callback) {
        MediaSource source;
        if (requestCode == REQUEST_CAMERA) {
            source = MediaSource.CAMERA_IMAGE;
        } else if (requestCode == REQUEST_GALLERY) {
            source = MediaSource.GALLERY;
        } else {
            return;
        }
        try {
            List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK) {
                if (source == MediaSource.CAMERA_IMAGE) {
                    uris.add(cameraUri);
                } else if (data != null && data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            if (uris.isEmpty()) {
                callback.onCanceled(source);
            } else {
                MediaFile[] files = new MediaFile[uris.size()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new MediaFile(uris.get(i), copyToCache(activity, uris.get(i)));
                }
                callback.onMediaFilesPicked(files, source);
            }
        } catch (IOException | RuntimeException e) {
            callback.onImagePickerError(e, source);
        } finally {
            if (source == MediaSource.CAMERA_IMAGE && cameraUri != null
                    && (resultCode != Activity.RESULT_OK || !copyImagesToPublicGalleryFolder)) {
                context.getContentResolver().delete(cameraUri, null, null);
            }
            if (source == MediaSource.CAMERA_IMAGE) {
                cameraUri = null;
            }
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = File.createTempFile("ei_", ".jpg", dir);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
