package com.telrero.petbar_android;

/**
 * Attribute arrays of the app's custom views, taken from the generated R.styleable. Each array
 * is ordered as aapt sorts it (see res/values/attrs.xml), which is the index order the views read.
 */
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final int[] CharacterLimitedMultilineEditText = R.styleable.CharacterLimitedMultilineEditText;
    public static final int[] CompositeDatepickerFields = R.styleable.CompositeDatepickerFields;
    public static final int[] CustomInsetConstraintLayout = R.styleable.CustomInsetConstraintLayout;
    public static final int[] HeightRestrictedFrameLayout = R.styleable.HeightRestrictedFrameLayout;
    public static final int[] LottieAnimationView = R.styleable.LottieAnimationView;
    public static final int[] MaxHeightScrollView = R.styleable.MaxHeightScrollView;
    public static final int[] PhotoTagLookupView = R.styleable.PhotoTagLookupView;
    public static final int[] ProfilePictureUploadView = R.styleable.ProfilePictureUploadView;
    public static final int[] TagAndHashLookupView = R.styleable.TagAndHashLookupView;
    public static final int[] ValidationErrorLabel = R.styleable.ValidationErrorLabel;
    public static final int[] VideoPlayerView = R.styleable.VideoPlayerView;
}
