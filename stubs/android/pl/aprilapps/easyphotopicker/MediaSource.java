/*
 * Stand-in for pl.aprilapps.easyphotopicker.MediaSource of EasyImage 3, which is not served here:
 * where the picked files came from.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    GALLERY,
    CAMERA_IMAGE
}
