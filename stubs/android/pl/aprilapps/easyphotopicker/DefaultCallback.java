/*
 * Stand-in for pl.aprilapps.easyphotopicker.DefaultCallback of EasyImage 3, which is not served
 * here: receives the result of EasyImage.handleActivityResult. Errors and cancels do nothing unless
 * overridden.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    public void onImagePickerError(Throwable error, MediaSource source) {
    }

    public void onCanceled(MediaSource source) {
    }
}
