/*
 * Previews one photo or video passed in as the launching intent's data URI, then uploads it with a
 * description and optional photo tags. onCreate works out the media type from the MIME type or
 * file extension and, for photos, reads the EXIF orientation. onResume then builds the filter view
 * for a photo or starts playback for a video. The tab, filter, colour, sticker and tagging
 * controls all change shared fields on the activity: mode, filterMode, stickers, photoTags,
 * pendingTag and encoding. Entering edit mode on a photo with stickers starts a sticker video
 * export. Submitting leads to uploadMedia, which sends the exported video, a JPEG of the filtered
 * frame or the original video stream once an upload URL has been granted.
 */
package com.telrero.petbar_android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.MediaCaptureHelper;
import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.VideoPlayerHolder;
import com.telrero.petbar_android.stickers.LottieWithSource;
import com.telrero.petbar_android.stickers.StickerSet;
import com.telrero.petbar_android.stickers.StickerVideoExporter;
import com.telrero.petbar_android.util.logging.Logger;
import com.telrero.petbar_android.util.TagAndHashLookupView;
import com.telrero.petbar_android.util.UploadablePhotoTag;
import com.telrero.petbar_android.util.UriPathResolver;
import com.telrero.petbar_android.view.CameraFilterView;
import com.telrero.petbar_android.view.PhotoTagLookupView;
import com.telrero.petbar_android.view.StickerListeningConstraintLayout;

import kotlin.Unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that shows captured media (photo or video) before uploading it.
 * <p>
 * For videos, the activity simply displays the video ready to upload. For photos, the activity
 * provides the following post-processing options:
 * <ul>
 * <li>filter application</li>
 * <li>adjusting brightness, contrast and saturation</li>
 * <li>placing stickers</li>
 * <li>adding phototags</li>
 * </ul>
 * <p>
 * The stickers feature a "Sticker Packs" list. Choosing a pack hides the other post-processing
 * options and shows the sticker RecyclerView, which allows browsing the items in the pack.
 * <p>
 * When past the preview stage, the activity hides the post-processing options, brings up the
 * description, hashtag and mention input, and displays encoding progress when stickers have been
 * applied to a photo. Photos with stickers are uploaded as the rendered sticker video.
 */
public class CameraPreviewActivity extends AppCompatActivity {

    /**
     * Preview mode (post-processing options shown) and edit mode (description and upload shown).
     */
    private static final int MODE_VIEW = 1, MODE_EDIT = 2;

    // media types as returned by MediaCaptureHelper.extensionToMediaType
    private static final int MEDIA_TYPE_IMAGE = 17, MEDIA_TYPE_VIDEO = 18, MEDIA_TYPE_STICKER_VIDEO = 19;

    // the post-processing tabs
    private static final int TAB_FILTER = 65290, TAB_EDIT = 65291, TAB_STICKERS = 65292;

    /**
     * Whether the media preview has already been set up in onResume.
     */
    private boolean launched = false;

    /**
     * Log tag used with Logger for errors and for the debug lines written before an upload.
     */
    private final static String TAG = CameraPreviewActivity.class.getName();

    /** Helper for the exported sticker video file - we have to write a file to export video. */
    private MediaCaptureHelper stickerFiles;

    /** The backing object that handles interactions with the API and users' session. */
    private ApiHandler uploader;

    // Views that the class keeps references to and makes regular interactions to.
    private LinearLayout encoderProgressLayout;
    /**
     * Reset to 0 at the start of each sticker export and then set by the exporter's progress
     * callback as a whole percentage.
     */
    private ProgressBar encoderProgress;
    /**
     * contentFrame stays null until onResume has handled a photo. isTouchInPreview,
     * StickerTouchListener.onTouch and the sticker exporter all read its top or height, so they
     * rely on that step having run.
     */
    private FrameLayout photoTagLayout, descriptionLayout, contentFrame;
    private LinearLayout stickerSetLayout, stickerPackSelect, photoTagButtonLayout;
    private ViewGroup topBar1, topBar2, bottomBar1, bottomBar2;
    /**
     * Gets touches directly from bindViews, and also as the delegate of long-press drags once a
     * sticker pack has been opened. Placed stickers are added to it as children constrained to its
     * start and top edges.
     */
    private StickerListeningConstraintLayout stickerLayer;
    /**
     * Created only for photos, inside the callback that onResume posts. The filter, colour and
     * submit handlers read it without a null check, so the user must not reach them before it
     * exists. Its renderer holds brightness, contrast, saturation and the buffer of the captured
     * frame.
     */
    public CameraFilterView filterView;
    private TagAndHashLookupView descriptionView;
    private PhotoTagLookupView photoTagLookup;
    private ImageView previewImage;
    /**
     * Animated previews of the three packs. bindStickerPacks binds all three together, so a null
     * check on the first one covers all of them.
     */
    private LottieWithSource stickerPackView1, stickerPackView2, stickerPackView3;
    private TextView packTitle, packArtist;
    /**
     * Filter labels that highlightFilter recolours and sets in bold when their filter is selected.
     */
    private TextView fisheyeLabel, sepiaLabel, bwLabel, cartoonLabel;
    private Button submitButton;
    /**
     * Overlay that setUploadEnabled shows while the submit button is disabled.
     */
    private View submitOverlay;
    private LinearLayout colourControls;
    private HorizontalScrollView filterScroll;
    /**
     * Stays null until a pack is first opened in showStickerPack. selectTab and onTouch check it,
     * or compare against it, before using it.
     */
    private RecyclerView stickerList;
    private ImageView trashIcon;
    private StickerAdapter stickerAdapter;
    private StickerTouchListener touchListener;
    /**
     * Switched by togglePhotoTagging and switched off again by showCaptureMode. Because it is
     * public, code outside this class can read whether tagging is on.
     */
    public boolean photoTagging = false;
    /**
     * The tag currently being placed and not yet bound to a profile. It only moves into photoTags
     * when a profile is chosen in the lookup. There is at most one at a time, because onTagPlaced
     * detaches the previous one first.
     */
    public UploadablePhotoTag pendingTag = null;
    /**
     * Tags that have been accepted. Dropping a sticker clears them, and they are only sent with
     * the upload when the upload type stays a plain image.
     */
    private List<UploadablePhotoTag> photoTags = new ArrayList<>();
    /**
     * Stickers placed on the preview, in the order they were dropped. While this list is not
     * empty, a photo is uploaded as the exported sticker video rather than as a JPEG.
     */
    private List<LottieWithSource> stickers = new ArrayList<>();
    /**
     * Created with the sticker list in showStickerPack. beginDrag turns its scrolling off and
     * endDrag turns it back on, so the grid does not scroll under a sticker being dragged.
     */
    private LayoutManagerScrollToggle scrollToggleManager;
    private TextView titleMain, submitTitle;
    private TextView timeRemaining;
    private SimpleExoPlayerView playerView;
    private Uri mediaUri;
    /**
     * mediaType is -1 until onCreate classifies the media. mode starts in MODE_VIEW. filterMode
     * remembers the last tab so showCaptureMode can restore it. orientation stays 0 unless EXIF
     * reports a value other than normal.
     */
    private int mediaType = -1, mode = MODE_VIEW, filterMode = TAB_FILTER, orientation = 0;
    /**
     * True from the start of a sticker export until it succeeds or fails. While it is true,
     * submitting a photo with stickers only shows a message.
     */
    private boolean encoding = false;


    // tab underlines
    private ImageView underlineFilter, underlineEdit, underlineStickers, underlinePhotoTag;

    /**
     * Binds the views, reads and classifies the media URI, then sets up either the photo controls
     * with their EXIF orientation or the video UI. An unknown type shows an error and finishes.
     * The preview itself is built later, in onResume, once the views have been laid out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The uploader and touch listener are created before bindViews because it hands the
        // uploader to the description view and the listener to the sticker layer.
        uploader = new ApiHandler(this);
        touchListener = new StickerTouchListener();
        bindViews();

        // media should always be passed in.
        mediaUri = getIntent().getData();
        // Finishes without going further if no URI came in, so nothing later reads a null
        // mediaUri.
        if (mediaUri == null) {
            finish();
            return;
        }

        //* Determine whether we have image or video.
        ContentResolver contentResolver = getContentResolver();

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // getType can return null, and so can the extension lookup; for example "image/jpeg" maps
        // to "jpg", while an unknown type gives null and falls through to the file-name check
        // below.
        String extension = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(mediaUri));

        if (extension == null) {
            // try to get it from the filename
            String fullPath = mediaUri.getLastPathSegment();
            if (fullPath != null) {
                int lastDot = fullPath.lastIndexOf(".");
                // Taking what follows the last dot: "clip.mp4" gives "mp4". Requiring lastDot > 0
                // skips names with no dot and names such as ".jpg" that only start with one.
                if (lastDot > 0) {
                    extension = fullPath.substring(lastDot + 1);
                }
            }
        }

        // The extension may still be null here. Anything that does not map to the image or video
        // constant goes to the error branch below.
        mediaType = MediaCaptureHelper.extensionToMediaType(extension);

        if (mediaType == MEDIA_TYPE_IMAGE) {
            // Filter, tab and colour listeners are bound only for images; a video hides those
            // controls in prepareVideoUi instead.
            bindFilterControls();

            // retrieve image orientation metadata
            ExifInterface exif = null;
            MediaCaptureHelper helper = new MediaCaptureHelper();
            // The EXIF reader needs a file path, so the URI is resolved to a File first.
            File f = helper.getFileFromUri(this, mediaUri);

            try {
                // If reading fails, exif stays null and orientation keeps its default of 0.
                exif = new ExifInterface(f.getAbsolutePath());
            } catch (IOException ex) {
                // no EXIF data... let's leave it at 0 orientation
                Log.e("NO_EXIF", ex.getMessage());
            }

            if (exif != null) {
                int chosenOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only a value other than normal is stored. onResume swaps width and height for
                // the 90 and 270 degree rotations and passes the value on to the filter view.
                if (chosenOrientation != ExifInterface.ORIENTATION_NORMAL) {
                    // in this case, a valid orientation value has been returned.
                    orientation = chosenOrientation;
                }
            }
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            // prepareVideoUi also switches to edit mode, so a video goes straight to the
            // description and upload screen.
            prepareVideoUi();
            // check the video can be previewed without rotation issues, by unsupported methods on older android
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                // Only checked below API 20: a rotation tag such as "90" shows a warning that the
                // preview may be wrong, while "0" or a missing tag shows nothing.
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(this, mediaUri);

                String rotationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                try {
                    // Release is wrapped so that a failure there is only logged and the rotation
                    // already read is still checked.
                    metadataRetriever.release();
                } catch (Exception ex) {
                    Logger.logWithPriority(Log.ERROR, TAG, ex.getMessage());
                }
                if (rotationString != null && !rotationString.equals("0")) {
                    LayoutHelper.showToastById(R.string.warn_video_preview_maybe_incorrect, this);
                }
            }
        } else {
            // An unknown media type gets the same error and finish as an unknown type at submit
            // time.
            LayoutHelper.showToastById(R.string.error_bad_media_file_type, this);
            finish();
        }
    }

    /**
     * Reverses enterEditMode for a photo: it swaps the bar pairs back, restores the last tab's
     * controls through selectTab (which also hides the description), and switches tagging off
     * through the toggle, which removes any tag still being placed.
     */
    private void showCaptureMode() {
        // really the only other state, just removes the edit overlay and shows our editor
        mode = MODE_VIEW;
        topBar2.setVisibility(View.INVISIBLE);
        bottomBar2.setVisibility(View.INVISIBLE);
        topBar1.setVisibility(View.VISIBLE);
        bottomBar1.setVisibility(View.VISIBLE);

        // show the last selected top tab
        selectTab(filterMode);
        // if we were in tagging mode, turn it off.
        if (photoTagging) { togglePhotoTagging(); }
    }

    /**
     * Binds the views both media types share and wires the navigation and submit buttons. It uses
     * the uploader and touch listener, so onCreate creates those first.
     */
    private void bindViews() {
        // for dropping stickers and photo tagging
        stickerLayer = findViewById(R.id.lyt_preview_layout);

        topBar1 = findViewById(R.id.topBar1);
        topBar2 = findViewById(R.id.topBar2);
        bottomBar1 = findViewById(R.id.bottomBar1);
        bottomBar2 = findViewById(R.id.bottomBar2);
        descriptionLayout = findViewById(R.id.lyt_description);
        descriptionView = findViewById(R.id.description);
        photoTagLayout = findViewById(R.id.lyt_photo_tag_lookup);
        photoTagLookup = findViewById(R.id.photo_tag_lookup);
        filterScroll = findViewById(R.id.lyt_filter_filters);
        colourControls = findViewById(R.id.lyt_filter_colours);
        stickerSetLayout = findViewById(R.id.scr_sticker_set);
        stickerPackSelect = findViewById(R.id.lyt_sticker_pack_select);
        encoderProgressLayout = findViewById(R.id.lyt_encoder_progress);
        encoderProgress = findViewById(R.id.progress_encoder);
        playerView = findViewById(R.id.player_view);
        timeRemaining = findViewById(R.id.camera_video_time_remaining);
        previewImage = findViewById(R.id.preview);
        photoTagButtonLayout = findViewById(R.id.lyt_tag_photo);
        titleMain = findViewById(R.id.titleMain);
        submitTitle = findViewById(R.id.titleSubmit);
        trashIcon = findViewById(R.id.trash_img);

        descriptionView.attachApi(uploader);
        // Sticker and tagging touches on the preview area go to the shared StickerTouchListener.
        stickerLayer.setOnTouchListener(touchListener);

        ImageView btnNext = findViewById(R.id.btnNext);
        ImageView btnCancel = findViewById(R.id.btnCancel);
        Button btnBack = findViewById(R.id.btnBack);
        submitButton = findViewById(R.id.btnSubmit);
        submitOverlay = findViewById(R.id.overlay_prepare_submission);

        btnBack.setOnClickListener((v) -> onBackPressed());
        btnCancel.setOnClickListener((v) -> onBackPressed());
        // Next moves from the editing tools to the description and upload screen; for a photo with
        // stickers this also starts the export.
        btnNext.setOnClickListener((v) -> enterEditMode());
        // For a photo with stickers, the exported video must be finished first, so while encoding
        // is true the tap only shows a message. For a plain photo, the renderer first captures the
        // filtered frame, and uploadMedia runs from the success callback so the result buffer is
        // filled; the failure callback enables the button again. Upload is disabled before each
        // attempt, so the button cannot start a second one.
        submitButton.setOnClickListener((v) -> {
            switch (mediaType) {
                case MEDIA_TYPE_IMAGE:
                    if (stickers.size() > 0) {
                        if (encoding) {
                            LayoutHelper.showToastById(R.string.error_unfinished_when_uploading_stickers, CameraPreviewActivity.this);
                        } else {
                            setUploadEnabled(false);
                            uploadMedia();
                        }
                    } else {
                        setUploadEnabled(false);
                        filterView.renderer.requestCapture(CameraPreviewActivity.this::uploadMedia, () -> setUploadEnabled(true));
                    }
                    break;
                case MEDIA_TYPE_VIDEO:
                    setUploadEnabled(false);
                    uploadMedia();
                    break;
                default:
                    // An unknown type at this point is reported, logged and closes the activity.
                    LayoutHelper.showToastById(R.string.error_bad_media_file_type, CameraPreviewActivity.this);
                    Logger.logWithPriority(Log.ERROR, TAG, getString(R.string.error_bad_media_file_type));
                    finish();
                    break;
            }
        });

        // Posted so the touch areas are widened after layout, when the buttons have their measured
        // sizes. Both posted tasks run in the order they were queued.
        btnNext.post(() -> {
            LayoutHelper.expandTouchAreas(new View[]{ btnNext, btnCancel });
        });
        btnNext.post(() -> {
            LayoutHelper.expandTouchAreas(new View[]{ submitButton, btnBack });
        });
    }

    /**
     * Called once, on the first visit to the sticker tab. It builds the three packs, registers
     * them with StickerSet, and ties preview views 1, 2 and 3 to their packs in that order, for
     * both the click handler and the label.
     */
    private void bindStickerPacks() {
        packTitle = findViewById(R.id.txt_pack_title);
        packArtist = findViewById(R.id.txt_pack_artist);

        StickerPack ruffWoofBarkPack = StickerPack.ruffWoofBarkPack();
        StickerPack animalWonderlandPack = StickerPack.animalWonderlandPack();
        StickerPack creamTeamPack = StickerPack.creamTeamPack();
        // Runs once, because selectTab only calls this method while stickerPackView1 is still
        // null.
        StickerSet.Companion.registerPacks(new StickerPack[]{ ruffWoofBarkPack, animalWonderlandPack, creamTeamPack});

        stickerPackView1 = findViewById(R.id.sticker_pack_1);
        stickerPackView1.setOnClickListener(v -> showStickerPack(ruffWoofBarkPack));
        stickerPackView2 = findViewById(R.id.sticker_pack_2);
        stickerPackView2.setOnClickListener(v -> showStickerPack(animalWonderlandPack));
        stickerPackView3 = findViewById(R.id.sticker_pack_3);
        stickerPackView3.setOnClickListener(v -> showStickerPack(creamTeamPack));

        // the stickers to preview at the top of the sticker pack selection screen
        stickerPackView1.setAnimation(ruffWoofBarkPack.getDefaultFilePath());
        stickerPackView2.setAnimation(animalWonderlandPack.getDefaultFilePath());
        stickerPackView3.setAnimation(creamTeamPack.getDefaultFilePath());

        TextView packLabel1 = findViewById(R.id.text_pack_1_label);
        TextView packLabel2 = findViewById(R.id.text_pack_2_label);
        TextView packLabel3 = findViewById(R.id.text_pack_3_label);

        packLabel1.setText(ruffWoofBarkPack.packName);
        packLabel2.setText(animalWonderlandPack.packName);
        packLabel3.setText(creamTeamPack.packName);
    }

    /**
     * Wires the tab buttons, the filter choices, the three colour sliders and the tag button for
     * photos. Each filter has both a label and an icon button, and both call setFilter with the
     * same type.
     */
    private void bindFilterControls() {
        View btnFilter = findViewById(R.id.btnFilter);
        View btnEdit = findViewById(R.id.btnEdit);
        View btnSticker = findViewById(R.id.btnStickers);

        underlineFilter = findViewById(R.id.underline_filter);
        underlineEdit = findViewById(R.id.underline_edit);
        underlineStickers = findViewById(R.id.underline_stickers);
        underlinePhotoTag = findViewById(R.id.underline_photo_tagging);

        fisheyeLabel = findViewById(R.id.txt_filter_fisheye);
        sepiaLabel = findViewById(R.id.txt_filter_sepia);
        bwLabel = findViewById(R.id.txt_filter_b_and_w);
        cartoonLabel = findViewById(R.id.txt_filter_cartoonify);

        TextView noneLabel = findViewById(R.id.txt_filter_none);

        View btnFisheye = findViewById(R.id.btn_filter_fisheye);
        View btnSepia = findViewById(R.id.btn_filter_sepia);
        View btnBW = findViewById(R.id.btn_filter_b_and_w);
        View btnCartoon = findViewById(R.id.btn_filter_cartoonify);
        ImageView btnNone = findViewById(R.id.btn_filter_none);

        // Each tab button goes through selectTab, which also records the tab in filterMode for
        // showCaptureMode.
        btnFilter.setOnClickListener((v) -> selectTab(TAB_FILTER));

        btnEdit.setOnClickListener((v) -> selectTab(TAB_EDIT));

        btnSticker.setOnClickListener((v) -> selectTab(TAB_STICKERS));

        View stickerBackPack = findViewById(R.id.sticker_back_pack);
        // The back control inside an open pack returns to the pack list by selecting the sticker
        // tab again.
        stickerBackPack.setOnClickListener((v) -> {
            // back to the sticker pack list
            selectTab(TAB_STICKERS);
        });

        // Selecting a filter only calls setFilter. Label highlighting is done separately, through
        // highlightFilter.
        fisheyeLabel.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.FISHEYE));

        sepiaLabel.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.SEPIA));

        bwLabel.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.B_AND_W));

        cartoonLabel.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.CARTOONIFY));

        noneLabel.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.NONE));

        btnFisheye.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.FISHEYE));

        btnSepia.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.SEPIA));

        btnBW.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.B_AND_W));

        btnCartoon.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.CARTOONIFY));

        btnNone.setOnClickListener((v) -> filterView.setFilter(CameraFilterView.FilterType.NONE));

        // colour options -- 50 on the scale is the neutral setting
        SeekBar seekBright = findViewById(R.id.seek_colour_brightness);
        SeekBar seekContrast = findViewById(R.id.seek_colour_contrast);
        SeekBar seekSaturation = findViewById(R.id.seek_colour_saturation);
        TextView txtReset = findViewById(R.id.txt_filter_adjust_reset);

        seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Maps progress around the neutral 50: progress 50 gives 0, 75 gives 0.5 and 0
                // gives -1.0. A redraw is then requested so the preview shows the change.
                filterView.renderer.brightness = (float)(i - 50) * 0.02f;
                filterView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Contrast is a multiplier scaled from progress: 50 gives 1.0, 100 gives 2.0 and 0
                // gives 0.
                filterView.renderer.contrast = (float)i * 0.02f;
                filterView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Saturation uses the same scale as contrast: 50 gives 1.0, so a reset returns the
                // neutral value.
                filterView.renderer.saturation = (float)i * 0.02f;
                filterView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // setProgress only calls the listeners when the value actually changes, so the explicit
        // redraw covers the case where all three sliders were already at 50.
        txtReset.setOnClickListener(v -> {
            seekBright.setProgress(50);
            seekContrast.setProgress(50);
            seekSaturation.setProgress(50);
            filterView.requestRender();
        });

        // There is a button to tag photos on the tab
        photoTagButtonLayout.setOnClickListener(v -> togglePhotoTagging());
    }

    /**
     * Hides the photo-only edit bar, filter, colour, sticker and tag controls, then enters edit
     * mode. A video never returns to MODE_VIEW, so back always leaves the activity.
     */
    private void prepareVideoUi() {
        View editBar = findViewById(R.id.bottomBar1);
        editBar.setVisibility(View.GONE);
        (findViewById(R.id.lyt_filter_filters)).setVisibility(View.GONE);
        (findViewById(R.id.lyt_filter_colours)).setVisibility(View.GONE);
        (findViewById(R.id.lyt_sticker_pack_select)).setVisibility(View.GONE);
        (findViewById(R.id.scr_sticker_set)).setVisibility(View.GONE);
        (photoTagButtonLayout).setVisibility(View.GONE);
        enterEditMode();
    }

    /**
     * Clears all photo tags, warning the user first if there were any. Placing a sticker removes them.
     */
    private void clearPhotoTags() {
        // The warning appears only when a tag, pending or accepted, is about to be lost.
        if (pendingTag != null || photoTags.size() > 0) {
            LayoutHelper.showToastById(R.string.warn_stickers_make_tags_disappear, this);
        }
        // The pending tag is cancelled first so the lookup layer is also hidden. Then every
        // accepted tag is detached and the list emptied.
        cancelPendingTag();
        for (UploadablePhotoTag tag : photoTags) {
            tag.detach();
        }
        photoTags.clear();
    }

    /**
     * True while the editing tools are shown and false on the description and upload screen.
     */
    public boolean isCaptureMode() {
        return mode == MODE_VIEW;
    }

    /**
     * Switches to the description and upload screen. For a photo with stickers it also exports
     * them into a video and shows progress. A photo without stickers gets its tag button back, and
     * a video only swaps the bars. Each entry with stickers starts a new export.
     */
    public void enterEditMode() {
        mode = MODE_EDIT;

        // show post or upload layer!
        topBar1.setVisibility(View.INVISIBLE);
        bottomBar1.setVisibility(View.INVISIBLE);
        topBar2.setVisibility(View.VISIBLE);
        bottomBar2.setVisibility(View.VISIBLE);

        // hide the other things that MIGHT be visible when we change to the next screen
        filterScroll.setVisibility(View.GONE);
        colourControls.setVisibility(View.GONE);
        stickerPackSelect.setVisibility(View.GONE);
        stickerSetLayout.setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.VISIBLE);

        // Whether stickers were placed decides both the export and, later, the upload type in
        // uploadMedia.
        boolean appliedStickers = stickers.size() > 0;

        if (mediaType == MEDIA_TYPE_IMAGE) {
            if (appliedStickers) {
                // hide the photo tagging button while encoding the stickers
                photoTagButtonLayout.setVisibility(View.GONE);

                // encoding sticker video - only do this if we have applied stickers!
                encoderProgress.setProgress(0);
                // Brought to the front so the progress layout draws over the other layers in its
                // parent.
                encoderProgressLayout.bringToFront();
                encoderProgressLayout.setVisibility(View.VISIBLE);
                // encoding stays true until the exporter reports success or error, or preparation
                // or capture fails. While it is
                // true, the submit button refuses to upload a photo with stickers.
                encoding = true;

                // The helper is created once and reused, so uploadMedia later reads the same
                // output file that the export wrote.
                if (stickerFiles == null) {
                    stickerFiles = new MediaCaptureHelper();
                }

                // only proceed if the file is all good
                boolean success = stickerFiles.prepareVideoFile(this);

                // If the video file cannot be prepared, the else branch clears the encoding flag
                // and hides progress without exporting.
                if (success) {
                    // set up callbacks for progress and reporting success/fail to the user
                    filterView.renderer.requestCapture(
                            // JPEG done, render stickers now
                            () -> {
                                // The capture success callback reads the rendered frame. The
                                // buffer is rewound because copyPixelsFromBuffer reads from its
                                // current position.
                                IntBuffer cbuf = filterView.renderer.getResultBuffer();
                                ((Buffer) cbuf).position(0);

                                // transform this into a bitmap
                                Bitmap croppedBitmap = Bitmap.createBitmap(
                                        getResources().getDisplayMetrics(),
                                        filterView.renderer.frameWidth,
                                        filterView.renderer.frameHeight,
                                        Bitmap.Config.ARGB_8888
                                );

                                // The bitmap is made at the renderer's frame size, so the buffer
                                // must hold exactly frameWidth times frameHeight pixels.
                                croppedBitmap.copyPixelsFromBuffer(cbuf);

                                // Renders the frame bitmap and the placed stickers into the output
                                // file. The content frame's top is passed so the exporter can
                                // relate sticker positions on the layer to the frame. Progress
                                // arrives as a fraction and is shown as a percentage, for example
                                // 0.42 becomes 42.
                                new StickerVideoExporter(
                                        this,
                                        stickerFiles.getOutputFile(this),
                                        filterView,
                                        contentFrame.getTop(),
                                        croppedBitmap,
                                        stickers,
                                        () -> { // on success callback

                                            LayoutHelper.showToastById(R.string.response_finished_encoding_stickers, this);

                                            // let the user upload their video with the stickers they placed
                                            encoding = false;
                                            encoderProgressLayout.setVisibility(View.GONE);

                                            // The callbacks are Kotlin function types, so each
                                            // lambda must return Unit.INSTANCE.
                                            return Unit.INSTANCE;
                                        },
                                        (text) -> { // on error callback
                                            // The error text comes from the exporter and is shown
                                            // as-is before the UI is reset.
                                            LayoutHelper.showToast(text, this);

                                            // reset the UI
                                            encoding = false;
                                            encoderProgressLayout.setVisibility(View.GONE);
                                            return Unit.INSTANCE;
                                        },
                                        percent -> {
                                            // update the percentage progress bar
                                            encoderProgress.setProgress((int) (percent * 100f));
                                            return Unit.INSTANCE;
                                        });
                            },
                            () -> {
                                // the capture failed, so reset the UI
                                encoding = false;
                                // A failed capture also clears encoding, so the button's check no
                                // longer blocks it; a later upload with stickers then fails in
                                // uploadMedia if no output file exists.
                                encoderProgressLayout.setVisibility(View.GONE);
                            }
                    );
                } else {
                    // File preparation failed, so there is nothing to wait for.
                    encoding = false;
                    encoderProgressLayout.setVisibility(View.GONE);
                }
            } else {
                // Shown again here because an earlier entry with stickers may have hidden it.
                photoTagButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes the tag that is being placed, if there is one.
     */
    public void cancelPendingTag() {
        // removeTag detaches the tag and hides the lookup. The field is then cleared here as well.
        if (pendingTag != null) {
            removeTag(pendingTag);
            pendingTag = null;
        }
    }

    @Override
    public void onBackPressed() {
        // A photo on the upload screen goes back to its editing tools. A video is always in edit
        // mode, so it leaves, as does a photo already in view mode.
        if (mode != MODE_VIEW && mediaType != MEDIA_TYPE_VIDEO) {
            showCaptureMode();
        } else {
            super.onBackPressed();

            // The shared player is released after the activity has handled back.
            VideoPlayerHolder.release();
        }
    }

    @Override
    public void onPause() {
        // The player is released on every pause; onResume starts it again for a video.
        super.onPause();
        VideoPlayerHolder.release();
    }

    @Override
    public void onResume() {
        // On first resume this builds the photo preview or starts the video. On later resumes it
        // only restarts the video, because the photo preview still exists and the player was
        // released in onPause.
        super.onResume();

        if (!launched) {
            if (mediaType == MEDIA_TYPE_IMAGE) {

                // be sure to show user feedback so they have something to tap
                previewImage.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                timeRemaining.setVisibility(View.GONE);

                // The URI is resolved to a path for decoding. A null bitmap, meaning unreadable or
                // unsupported, shows an error and finishes before launched is set.
                Bitmap orig = BitmapFactory.decodeFile(UriPathResolver.INSTANCE.getPath(this, mediaUri));
                if (orig == null) {

                    LayoutHelper.showToastById(R.string.error_bad_media_cannot_read, this);
                    finish();
                    return;
                } else {
                    Logger.logWithPriority(Log.INFO, TAG, "Launched with image of dimensions " + orig.getWidth() + " x " + orig.getHeight());

                    // we have to make an even dimensioned bitmap now
                    Bitmap evenBitmap = orig;
                    // Odd widths or heights are trimmed by one pixel, so that only even sizes go
                    // on to the filter view; for example 4033 x 3025 becomes 4032 x 3024.
                    if ((orig.getWidth() % 2 != 0 || orig.getHeight() % 2 != 0)) {
                        int effectiveWidth = orig.getWidth() - (orig.getWidth() % 2);
                        int effectiveHeight = orig.getHeight() - (orig.getHeight() % 2);
                        // The crop keeps the top-left region and drops the last row or column.
                        evenBitmap = Bitmap.createBitmap(orig, 0, 0, effectiveWidth, effectiveHeight);
                    }

                    final Bitmap scaled = evenBitmap;

                    // Bound here rather than in bindViews, and only for photos; code that reads
                    // contentFrame therefore relies on this branch having run.
                    contentFrame = findViewById(R.id.lyt_content_frame);
                    // Posted so the frame's width, height and padding are measured before the
                    // filter view is sized to fit them.
                    contentFrame.post(() -> {
                        // we use this to find out which way round we want to render our image and filters
                        boolean flip = false;
                        // Only the 90 and 270 degree EXIF rotations swap the axes. Every other
                        // value, including the default 0, leaves them as they are.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                flip = true;
                                break;
                        }

                        int targetWidth = flip ? scaled.getHeight() : scaled.getWidth();
                        // With a swap, a 4032 x 3024 bitmap gets a 3024 x 4032 target, so the
                        // filter view lays out the image the way it is shown.
                        int targetHeight = flip ? scaled.getWidth() : scaled.getHeight();

                        // The preferred size is the frame's inner area: for example a 1080 x 1400
                        // frame with 20 px padding on each side gives 1040 x 1360.
                        int preferredWidth = contentFrame.getWidth() - contentFrame.getPaddingLeft() - contentFrame.getPaddingRight();
                        int preferredHeight = contentFrame.getHeight() - contentFrame.getPaddingTop() - contentFrame.getPaddingBottom();
                        filterView = new CameraFilterView(this, contentFrame, scaled, orientation, targetWidth, targetHeight, preferredWidth, preferredHeight);
                        filterView.setId(View.generateViewId());
                        // The filter view fills the frame. It is added just below the last child,
                        // so that child stays on top.
                        filterView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        // insert the filter view beneath the frame's last child
                        contentFrame.addView(filterView, contentFrame.getChildCount() - 1);
                    });
                }
            } else if (mediaType == MEDIA_TYPE_VIDEO) {
                playerView.setVisibility(View.VISIBLE);
                timeRemaining.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
                playerView.setAlpha(1f);
                // The saved position is reset so the first launch plays from the start.
                VideoPlayerHolder.setSavedPosition(0L);
                VideoPlayerHolder.play(this, playerView, mediaUri.toString(), timeRemaining, false);
                // Player controls hide one second after being shown.
                playerView.setControllerShowTimeoutMs(1000);
            } else {
                LayoutHelper.showToastById(R.string.error_bad_media_file_type, this);
                finish();
            }

            // Set for the image and video branches. The error branch has already called finish,
            // and the unreadable-image branch returned before reaching here.
            launched = true;
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            // A later resume after onPause starts the player again on the same view and URI.
            VideoPlayerHolder.play(this, playerView, mediaUri.toString(), timeRemaining, false);
        }
    }

    /**
     * Shows the controls for one tab and hides those of the others, including the description and
     * any open pack. Every tab change stops the sticker list animating; showStickerPack starts it
     * again.
     */
    private void selectTab(int tabId) {
        // stop the sticker list animating
        this.filterMode = tabId;
        if (stickerAdapter != null) { stickerAdapter.setAnimating(false); }

        switch (tabId) {
            case TAB_FILTER:
                // display the appropriate top level/tab controls
                underlineFilter.setVisibility(View.VISIBLE);
                underlineEdit.setVisibility(View.INVISIBLE);
                underlineStickers.setVisibility(View.INVISIBLE);
                filterScroll.setVisibility(View.VISIBLE);
                colourControls.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
                stickerPackSelect.setVisibility(View.GONE);
                stickerSetLayout.setVisibility(View.GONE);

                // The list and the pack previews may not exist yet, so they are only hidden or
                // stopped once created.
                if (stickerList != null) {
                    stickerList.setVisibility(View.GONE);
                }
                if (stickerPackView1 != null) {
                    stickerPackView1.cancelAnimation();
                    stickerPackView2.cancelAnimation();
                    stickerPackView3.cancelAnimation();
                }
                break;
            case TAB_EDIT:
                // display the appropriate top level/tab controls
                underlineFilter.setVisibility(View.INVISIBLE);
                underlineEdit.setVisibility(View.VISIBLE);
                underlineStickers.setVisibility(View.INVISIBLE);
                filterScroll.setVisibility(View.GONE);
                colourControls.setVisibility(View.VISIBLE);
                descriptionLayout.setVisibility(View.GONE);
                stickerPackSelect.setVisibility(View.GONE);
                stickerSetLayout.setVisibility(View.GONE);

                if (stickerList != null) {
                    stickerList.setVisibility(View.GONE);
                }
                if (stickerPackView1 != null) {
                    stickerPackView1.cancelAnimation();
                    stickerPackView2.cancelAnimation();
                    stickerPackView3.cancelAnimation();
                }
                break;
            // The sticker tab shows the pack list rather than a pack. Choosing a pack then goes
            // through showStickerPack.
            case TAB_STICKERS:
                // display the appropriate top level/tab controls
                underlineFilter.setVisibility(View.INVISIBLE);
                underlineEdit.setVisibility(View.INVISIBLE);
                underlineStickers.setVisibility(View.VISIBLE);
                filterScroll.setVisibility(View.GONE);
                colourControls.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
                stickerPackSelect.setVisibility(View.VISIBLE);
                stickerSetLayout.setVisibility(View.GONE);
                if (stickerList != null) {
                    stickerList.setVisibility(View.GONE);
                }

                // The pack previews are bound lazily here, which is why the other tabs check
                // stickerPackView1 for null.
                if (stickerPackView1 == null) {
                    bindStickerPacks();
                }

                // Pack previews only animate while the sticker tab is showing; the other tabs
                // cancel them.
                stickerPackView1.playAnimation();
                stickerPackView2.playAnimation();
                stickerPackView3.playAnimation();
                break;
        }
    }

    /**
     * Only the vertical position is tested, strictly inside the frame: with top 200 and height
     * 1000, a touch at Y 200 or 1200 counts as outside, while 201 to 1199 counts as inside.
     */
    private boolean isTouchInPreview() {
        int top, bottom;
        top = contentFrame.getTop();
        bottom = top + contentFrame.getHeight();

        return ((int) touchListener.touchY > top && (int) touchListener.touchY < bottom);
    }

    /**
     * Tracks one primary pointer for dragging and an optional second pointer for pinch scaling and
     * rotation. It applies the result to dragSticker through constraint margins and rotation, and
     * decides in endDrag whether the sticker stays. beginDrag must come before moves have any
     * effect; until then, moves only update the touch and trash state.
     */
    private class StickerTouchListener implements View.OnTouchListener {
        /**
         * Null when no drag is running; tryAddSticker only starts a new drag while it is null.
         */
        LottieWithSource dragSticker = null; // @nullable
        // this must be sampled for touches to be acknowledged. Once we have an ID,
        // we can track its movement until it is released.
        // (we don't support concurrent moving of stickers in multiple places)
        private int primaryPointerId = -1, secondPointerId = -1;
        // span and angle between the two pointers when the second one went down,
        // used for scaling and rotating the sticker with a two finger gesture.
        private double startSpan = 0d, startAngle = 0d;
        /**
         * Latest positions of the primary and second pointers, in the shared vertical space made
         * by adding addY in onTouch.
         */
        private float touchX, touchY, secondTouchX, secondTouchY;
        // the scale factor of the sticker against the above data on any movement
        private double scale = 1d;
        // the angle of rotation of the sticker against the above data on any movement
        private double angle = 0d;
        // the offset of the bearing point relative to the unrotated sticker centre
        private double offsetX = 0d, offsetY = 0d;
        /**
         * The sticker's size at the start of the drag or after the last pinch ended. Scale is
         * applied on top of it.
         */
        private int stickerWidth, stickerHeight;
        /**
         * Rotation in degrees at the start of the gesture. The gesture's angle in radians is added
         * to it on each move.
         */
        private float startRotation;

        // measurements and region data. these only need to be loaded once per drag
        int trashLeft, trashTop, trashRight, trashBottom;

        // for sizes in pixels instead of points
        private float density = getResources().getDisplayMetrics().density;

        /**
         * Whether the primary pointer was over the trash icon on the last move; used only to swap
         * the icon when it changes.
         */
        boolean overTrash = false;

        /**
         * Starts a drag of source. A sticker already in the list is moved as it is, while a list
         * item gets a new sticker copied from it. This resets the gesture transform, records where
         * the finger sits relative to the sticker's centre, shows the trash and stops the list
         * scrolling. It reads touchX and touchY from the last touch event.
         */
        void beginDrag(Context context, LottieWithSource source) {
            // get trash hitbox
            trashLeft = trashIcon.getLeft();
            // The trash bounds are taken once per drag from the icon's layout, in its parent's
            // coordinates.
            trashRight = trashLeft + trashIcon.getWidth();
            trashTop = trashIcon.getTop();
            trashBottom = trashTop + trashIcon.getHeight();

            boolean newSticker = false;

            // load or create the sticker
            if (CameraPreviewActivity.this.stickers.contains(source)) {
                // Moving an existing sticker reuses its view, so its constraints and rotation
                // carry over.
                dragSticker = source;
            } else {
                newSticker = true;
                dragSticker = new LottieWithSource(context);
            }

            // the size of the source sticker
            stickerWidth = source.getWidth();
            // Sizes come from the source view: the placed sticker itself, or the list item the new
            // one is copied from.
            stickerHeight = source.getHeight();

            // identity transform
            scale = 1d;
            angle = 0d;
            // to bearing point, if moving an already placed sticker.
            offsetX = newSticker ? (double) 0f : (double)((touchX - (float) (source.getLeft() + stickerWidth / 2)) / scale);
            // A new sticker is centred under the finger, so its offset is zero. For an existing
            // one, with left 100, width 200 and touchX 250, offsetX is 250 - 200 = 50, so the same
            // point stays under the finger.
            offsetY = newSticker ? (double) 0f : (double)((touchY - (float) (source.getTop() + stickerHeight / 2)) / scale);

            setTrashVisible(true);
            // beginDrag can only be reached from a long press after showStickerPack has created
            // this manager.
            scrollToggleManager.scrollEnabled = false;

            if (!newSticker) {
                // An existing sticker keeps its current rotation as the base for this gesture.
                startRotation = dragSticker.getRotation();

                Log.i("MOTION", "Starting move on existing sticker");
                dragSticker.setAlpha(0.5f);
                dragSticker.setDragging(true);
                dragSticker.pauseAnimation();
            } else {
                startRotation = 0f;

                Log.i("MOTION", "Starting a new sticker");
                // The new view gets the source's pixel size and is half transparent while dragged.
                dragSticker.setLayoutParams(new ConstraintLayout.LayoutParams(stickerWidth, stickerHeight));
                dragSticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
                dragSticker.setAlpha(0.5f);
                dragSticker.setDragging(true);
                dragSticker.setId(View.generateViewId());
                dragSticker.setAnimation(source.getSrc());

                // we also need to apply the identity transform - no translate or scale
                stickerLayer.addView(dragSticker);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(stickerLayer);

                // sides: 6 = start, 3 = top
                constraintSet.connect(dragSticker.getId(), 6, R.id.lyt_preview_layout, 6);
                constraintSet.connect(dragSticker.getId(), 3, R.id.lyt_preview_layout, 3);
                // The margins centre the sticker on the touch: touchX 300 with a 200 px wide
                // sticker gives a start margin of 200.
                constraintSet.setMargin(dragSticker.getId(), 6, (int) (touchX - (double) stickerWidth * 0.5d * scale));
                constraintSet.setMargin(dragSticker.getId(), 3, (int) (touchY - (double) stickerHeight * 0.5d * scale));
                constraintSet.applyTo(stickerLayer);
            }
        }

        /**
         * Converts each touch into drag, pinch or release handling. It ignores all touches on the
         * upload screen, and returns false for those and for moves.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (CameraPreviewActivity.this.mode == MODE_EDIT) {
                return false;
            }

            // Lifts Y into one shared space. A touch on the list is pushed below the frame and
            // pack title, and a touch on the frame is pushed down by the frame's top.
            // isTouchInPreview then compares against the frame's top and bottom.
            int addY = 0;
            if (v == stickerList) {
                addY = contentFrame.getHeight() + contentFrame.getTop() + packTitle.getHeight();
            } else if (v == contentFrame) {
                addY = contentFrame.getTop();
            }

            // Masking the action also yields pointer down and up events for the second finger.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            // figure out which gesture the user is doing and place our views based on that.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Records which pointer drags. Later moves only follow this id.
                    primaryPointerId = event.getPointerId(0);
                    touchX = event.getX(0);
                    touchY = event.getY(0) + addY;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int pointerCount = event.getPointerCount();

                    boolean hasSecond = false;
                    // Only the primary and second pointer ids are read; any third finger is
                    // ignored.
                    for (int c = 0; c < pointerCount; c++) {
                        int pointerId = event.getPointerId(c);
                        if (pointerId == primaryPointerId) {
                            // log as the "drag pointer"
                            touchX = event.getX(c);
                            touchY = event.getY(c) + addY;

                            // and check if we're in the trash region
                            boolean trashRegion =
                                    (touchX > trashLeft && touchX < trashRight)
                                            && (touchY > trashTop && touchY < trashBottom);

                            // The icon changes only when the pointer crosses into or out of the
                            // trash area, not on every move.
                            if (trashRegion != overTrash) {
                                // swap the image icon
                                int icon = trashRegion ? R.drawable.delete_icon_red : R.drawable.delete_icon;
                                trashIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon, null));
                            }
                            overTrash = trashRegion;
                        } else if (pointerId == secondPointerId) {
                            // log as scaling/transform pointer
                            hasSecond = true;
                            secondTouchX = event.getX(c);
                            secondTouchY = event.getY(c) + addY;
                        }
                    }

                    // log the scale and angle and we'll deal with that below
                    if (hasSecond) {
                        // only do scaling gestures
                        double xSpan = secondTouchX - touchX;
                        double ySpan = secondTouchY - touchY;
                        double currentSpan = Math.sqrt((xSpan * xSpan) + (ySpan * ySpan));
                        double ratio = currentSpan / startSpan;
                        // Scale is the current finger span over the starting span: fingers 100 px
                        // apart at the start and 150 px apart now give 1.5.
                        scale = ratio;
                        // set the rotation angle to deflect it by
                        double currentAngle = Math.atan2(ySpan, xSpan);
                        // The angle is the change in direction of the line between the fingers
                        // since the second finger went down, in radians.
                        angle = currentAngle - startAngle;

                        // keep the sticker size between 60 and 320 points
                        if ((double)stickerWidth * scale > (double)(320f * density)) {
                            // Clamped to between 60 and 320 dp of width: at density 3 with a 300
                            // px sticker, scale is kept between 0.6 and 3.2.
                            scale = 320f * density / stickerWidth;
                        } else if ((double)stickerWidth * scale < (double)(60f * density)) {
                            scale = 60f * density / stickerWidth;
                        }
                    }

                    // Without a sticker in hand the move only updates pointer and trash state.
                    if (dragSticker != null) {
                        // rotate the sticker
                        dragSticker.setRotation(startRotation + (float) (angle * 180.0 / Math.PI));

                        // The layout params are resized to the scaled width and height; the later
                        // applyTo makes the change take effect.
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) dragSticker.getLayoutParams();

                        // The touch position is the bearing point; its offset from the sticker centre
                        // is scaled and rotated by the current gesture to find where the sticker goes.
                        lp.width = (int) ((double) stickerWidth * scale);
                        lp.height = (int) ((double) stickerHeight * scale);
                        // scale and rotate the offset from the centre by our transform
                        double scaledOffsetX, scaledOffsetY;
                        // The stored offset is scaled and rotated. With offset (10, 0), scale 2
                        // and angle 90°, this gives (0, 20), so the point under the finger turns
                        // with the sticker.
                        scaledOffsetX = (offsetX * scale * Math.cos(angle)) - (offsetY * scale * Math.sin(angle));
                        scaledOffsetY = (offsetX * scale * Math.sin(angle)) + (offsetY * scale * Math.cos(angle));
                        double translateX, translateY;
                        translateX = ((double) touchX) - scaledOffsetX;
                        translateY = ((double) touchY) - scaledOffsetY;
                        // move the body of the rectangle by half of the scaled rectangle's size (stay centred)
                        translateX = translateX - (((double) stickerWidth) * 0.5d * scale);
                        // Moving by half the scaled size turns the centre into a top-left margin.
                        // With touch (200, 300), a 100 x 50 sticker at scale 2 and the offset
                        // above, the margins become 200 - 0 - 100 = 100 and 300 - 20 - 50 = 230.
                        translateY = translateY - (((double) stickerHeight) * 0.5d * scale);

                        // apply the transform through the constraints
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(stickerLayer);
                        // Rotation pivots on the sticker's scaled centre, matching the centre used
                        // for the margins.
                        constraintSet.setTransformPivot(dragSticker.getId(), (float) (lp.width / 2), (float) (lp.height / 2));
                        constraintSet.setMargin(dragSticker.getId(), 6, (int) (translateX));
                        constraintSet.setMargin(dragSticker.getId(), 3, (int) (translateY));
                        constraintSet.applyTo(stickerLayer);
                    }

                    // Moves report false, so the touch is not marked as consumed.
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first extra finger is taken, while no second pointer is held; later
                    // fingers leave the pinch baseline unchanged.
                    if (secondPointerId < 0 && event.getPointerCount() > 1) {
                        int pointerIndex = event.getActionIndex();
                        secondPointerId = event.getPointerId(pointerIndex);
                        secondTouchX = event.getX(pointerIndex);
                        secondTouchY = event.getY(pointerIndex) + addY;

                        // calculate span and angle
                        double xSpan = secondTouchX - touchX;
                        double ySpan = secondTouchY - touchY;
                        double span = Math.sqrt((xSpan * xSpan) + (ySpan * ySpan));
                        double angle = Math.atan2(ySpan, xSpan);

                        // The span and angle at this moment become the baseline, so the pinch
                        // starts from the identity transform.
                        startSpan = span;
                        startAngle = angle;
                        scale = 1d;
                        this.angle = 0d;
                    }
                    // we shouldn't do anything else here
                    return true;
                // When the second pointer is released, the current rotation and scale are folded into
                // the sticker's starting state and offset, so tracking continues from where it is now.
                case MotionEvent.ACTION_POINTER_UP:
                    // The sticker's current rotation, laid-out size and transformed offset become
                    // the new base, so a later pinch starts from the present state instead of
                    // jumping back.
                    int pointerIndex = event.getActionIndex();
                    int newPointer = event.getPointerId(pointerIndex);
                    if (newPointer == secondPointerId) {
                        secondPointerId = -1;
                        // recalculate scale factors
                        if (dragSticker != null) {
                            // set starting rotation
                            startRotation = dragSticker.getRotation();
                            // refetch dimensions
                            stickerWidth = dragSticker.getWidth();
                            // The size is read from the view, which has the scaled layout size
                            // once the last move has been laid out.
                            stickerHeight = dragSticker.getHeight();
                            // apply our scale factor
                            double unscaledX = offsetX * scale;
                            double unscaledY = offsetY * scale;
                            // apply the rotation
                            double rotatedX = unscaledX * Math.cos(angle) - unscaledY * Math.sin(angle);
                            double rotatedY = unscaledX * Math.sin(angle) + unscaledY * Math.cos(angle);
                            // The offset now holds the scaled and rotated vector. Once scale and
                            // angle are reset, the next move places the sticker where it already
                            // is.
                            offsetX = rotatedX;
                            offsetY = rotatedY;
                            // reset to the identity transform
                            angle = 0d;
                            scale = 1d;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The primary pointer is released here; the second pointer id is left as it
                    // is.
                    primaryPointerId = -1;

                    if (dragSticker != null) {
                        endDrag();
                    }
                    return true;
            }
            // Any other action is reported as consumed.
            return true;
        }

        /**
         * Ends the drag. A sticker dropped inside the preview is kept or added, and its animation
         * starts. A sticker dropped outside is removed from the layer and from the list, whether
         * it was new or placed before. The trash icon only gives feedback; the decision is made by
         * isTouchInPreview.
         */
        private void endDrag() {
            if (dragSticker == null) return;

            setTrashVisible(false);
            // Scrolling resumes and the titles return, since setTrashVisible(false) shows them
            // again.
            scrollToggleManager.scrollEnabled = true;

            if (isTouchInPreview()) {

                // placing a sticker removes the photo tags
                CameraPreviewActivity.this.clearPhotoTags();
                // A sticker that was moved is already in the list and is not added twice.
                if (!CameraPreviewActivity.this.stickers.contains(dragSticker)) {
                    CameraPreviewActivity.this.stickers.add(dragSticker);
                }

                dragSticker.setAlpha(1f);
                dragSticker.setDragging(false);
                dragSticker.loop(true);
                dragSticker.playAnimation();
                LottieWithSource sticker = dragSticker;
                // A zero-delay long press on a placed sticker starts dragging it again through
                // tryAddSticker, which finds it in the list and moves it as it is.
                dragSticker.setLongPressAction(0L, () -> stickerAdapter.tryAddSticker(sticker));
            } else {
                // delete the dropped sticker
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(stickerLayer);
                // Its constraints are cleared before the view is removed, so the layer's
                // constraint set holds no entry for a missing child.
                constraintSet.clear(dragSticker.getId());
                constraintSet.applyTo(stickerLayer);
                stickerLayer.removeView(dragSticker);

                // Removing a sticker that was never added does nothing.
                CameraPreviewActivity.this.stickers.remove(dragSticker);
            }

            // Clearing this lets tryAddSticker start the next drag.
            dragSticker = null;
        }
    }

    /**
     * A three-column grid whose vertical scrolling the touch listener can switch off during a
     * drag.
     */
    public class LayoutManagerScrollToggle extends GridLayoutManager {
        private boolean scrollEnabled = true;

        LayoutManagerScrollToggle(Context context) {
            super(context, 3);
        }

        @Override
        public boolean canScrollVertically() {
            // Scrolling needs both the grid's own ability and the toggle.
            return super.canScrollVertically() && scrollEnabled;
        }
    }

    /**
     * Starts a new pending tag at the anchor inside hitRegion and opens the profile lookup next to
     * it. Choosing a profile binds the tag, moves it into photoTags and hides the lookup. An
     * earlier pending tag is detached first.
     */
    public void onTagPlaced(Rect hitRegion, float anchorX, float anchorY) {
        if (pendingTag != null) {
            pendingTag.detach();
            pendingTag = null;
        }
        pendingTag = new UploadablePhotoTag(this, trashIcon, stickerLayer, hitRegion, anchorX, anchorY);
        // The lookup layer is raised so it draws over the sticker layer and the new tag.
        photoTagLayout.bringToFront();

        // work out if we are drawing above or below the anchor point
        int hHalf = (hitRegion.bottom - hitRegion.top) / 2;
        // drawAbove is true when the anchor lies in the upper half of the region: with top 100 and
        // bottom 500 the middle is 300, so anchor Y 250 gives true.
        boolean drawAbove = (anchorY < hitRegion.top + hHalf) ? true : false;

        photoTagLookup.showLookup(uploader, anchorX, anchorY, drawAbove,
                profile -> {
                    // The callback uses the field as it is when a profile is chosen, so it binds
                    // whichever tag is pending at that moment.
                    pendingTag.bind(CameraPreviewActivity.this, profile);
                    // we only want to add the tag when they accept it
                    photoTags.add(pendingTag);

                    pendingTag = null;
                    // hide the lookup
                    photoTagLayout.setVisibility(View.GONE);
                    // The callback is a Kotlin function type; it returns null here.
                    return null;
                });
    }

    /**
     * Moves the pending tag and its lookup with the same upper-half rule as onTagPlaced. Without a
     * pending tag it does nothing.
     */
    public void moveTag(Rect hitRegion, float anchorX, float anchorY) {
        if (pendingTag == null) return;

        pendingTag.setAnchorPosition(anchorX, anchorY);

        int hHalf = (hitRegion.bottom - hitRegion.top) / 2;
        boolean drawAbove = (anchorY < hitRegion.top + hHalf) ? true : false;
        photoTagLookup.positionLookup(anchorX, anchorY, drawAbove);
    }

    /**
     * While the trash is shown, the titles are removed from the layout, and they come back when it
     * is hidden. Each time it is shown, the icon is reset to its normal state so a red icon left
     * from an earlier drag does not carry over.
     */
    public void setTrashVisible(boolean visible) {
        if (trashIcon != null) {
            trashIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (visible) {
            trashIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.delete_icon, null));
        }

        // the titles are hidden while the trash is shown
        int visibility = visible ? View.GONE : View.VISIBLE;
        if (titleMain != null) {
            titleMain.setVisibility(visibility);
        }
        if (submitTitle != null) {
            submitTitle.setVisibility(visibility);
        }
    }

    /**
     * Sets the trash image from a drawable id.
     */
    public void setTrashIcon(int drawableId) {
        trashIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
    }

    /**
     * Builds the upload stream and name from the media and sticker state, then asks for an upload
     * URL. When the URL is granted, it posts with the description and any tags, opens the feed and
     * finishes. A failure before the request, or a rejected request, enables the button again.
     */
    private void uploadMedia() {
        InputStream streamForUpload = null;
        int uploadType = mediaType;
        String defaultFileName = "";
        String extension = null;

        if (mediaType == MEDIA_TYPE_IMAGE) {
            // A photo with stickers uploads the exported video, read from the same helper the
            // export wrote to.
            if (stickers.size() > 0) {
                defaultFileName = "Petideo_";
                extension = ".mp4";

                try {
                    File outputFile = stickerFiles.getOutputFile(this);
                    if (outputFile != null && outputFile.exists()) {
                        streamForUpload = new FileInputStream(outputFile);
                    }
                } catch (Exception ex) {
                    Logger.logWithPriority(Log.ERROR, TAG, ex.getMessage());
                }
                // A missing or unreadable output file stops the upload with a rendering error.
                if (streamForUpload == null) {
                    LayoutHelper.showToastById(R.string.error_video_when_rendering_stickers, this);
                    Logger.logWithPriority(Log.ERROR, TAG, getString(R.string.error_video_when_rendering_stickers));
                    setUploadEnabled(true);
                    return;
                }
                // the photo is uploaded as the rendered sticker video
                uploadType = MEDIA_TYPE_STICKER_VIDEO;
            } else {
                // A photo without stickers is written from the renderer's captured frame to a
                // fixed cache file as a JPEG. The submit handler captures the frame before calling
                // this method.
                defaultFileName = "Petoto_";
                extension = ".jpg";

                // make an image file from the buffer to pass back for upload
                File outputImage = new File(getCacheDir(), "TempPetoto.jpg");
                // The buffer is rewound before copying, as in the export path, because copying
                // reads from its current position.
                IntBuffer cbuf = filterView.renderer.getResultBuffer();
                ((Buffer) cbuf).position(0);

                // transform this into a bitmap
                Bitmap croppedBitmap = Bitmap.createBitmap(
                        getResources().getDisplayMetrics(),
                        filterView.renderer.frameWidth,
                        filterView.renderer.frameHeight,
                        Bitmap.Config.ARGB_8888
                );

                croppedBitmap.copyPixelsFromBuffer(cbuf);

                try {
                    FileOutputStream fileStream = new FileOutputStream(outputImage);
                    boolean compressed;
                    try {
                        // JPEG quality is 50. The file stream is closed in the finally block
                        // whether or not compression worked.
                        compressed = croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileStream);
                    } finally {
                        fileStream.close();
                    }
                    // The upload stream is only opened from the file once compression has
                    // succeeded; otherwise the thrown exception is logged and the check below
                    // handles it.
                    if (compressed) {
                        streamForUpload = new FileInputStream(outputImage);
                    } else {
                        throw new Exception("Could not compress image for upload!");
                    }
                } catch (Exception ex) {
                    Logger.logWithPriority(Log.ERROR, TAG, ex.getMessage());
                }
                if (streamForUpload == null) {
                    LayoutHelper.showToastById(R.string.error_saving_image_file, this);
                    setUploadEnabled(true);
                    return;
                }
            }
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            // A video uploads the original content as it is, opened through the content resolver.
            uploadType = MEDIA_TYPE_VIDEO;
            defaultFileName = "Petideo_";
            extension = ".mp4";

            try {
                streamForUpload = getContentResolver().openInputStream(mediaUri);
            } catch (Exception ex) {
                Logger.logWithPriority(Log.ERROR, TAG, ex.getMessage());
            }
        }

        // Tags are only sent with a plain image, so a sticker video or a video uploads without
        // them.
        if (uploadType != MEDIA_TYPE_IMAGE) {
            photoTags.clear();
        }

        // For a video whose stream could not be opened, this is the first null check; both image
        // branches have already returned on null.
        if (streamForUpload == null) {
            LayoutHelper.showToastById(R.string.error_preparing_upload_file, this);
            Logger.logWithPriority(Log.ERROR, TAG, getString(R.string.error_preparing_upload_file));

            setUploadEnabled(true);
            return; // can't upload when you've lost the file
        }

        Logger.logWithPriority(Log.DEBUG, TAG, "Uploading file " + mediaUri);
        Logger.logWithPriority(Log.DEBUG, TAG, "Media type: " + uploadType);

        // Effectively final copies for the lambdas below.
        InputStream finalStream = streamForUpload;
        int finalUploadType = uploadType;
        Runnable onSignedUrl = () -> {
            // runs once the upload has been prepared
            String description = descriptionView.getTextForJson().toString();
            // An empty tag list is sent as null rather than as an empty list.
            uploader.uploadPost(finalStream, finalUploadType, description, "", photoTags.isEmpty() ? null : photoTags, null);

            // The feed is opened with the upload hint before this activity finishes.
            startActivity(AppContainerActivity.ContainerIntents.feedIntent(this, AppContainerActivity.ContainerIntents.FeedHint.FEED_HINT_UPLOAD_POST));

            // this activity should finish itself immediately
            finish();
        };

        // The name is the type prefix, the current time in milliseconds and the extension, so two
        // uploads get different names unless made in the same millisecond.
        String fileName = defaultFileName + new Date().getTime() + extension;
        // When the request fails, the open stream is closed and the button enabled again; on
        // success, the stream is handed to uploadPost.
        uploader.requestUploadUrl(fileName, uploadType, null, "", null, onSignedUrl, () -> {
            try {
                finalStream.close();
            } catch (IOException ex) {
                Logger.logWithPriority(Log.ERROR, TAG, ex.getMessage());
            }
            setUploadEnabled(true);
        });
    }

    /**
     * The overlay is visible exactly while the button is disabled.
     */
    private void setUploadEnabled(boolean bUploadEnabled) {
        submitButton.setEnabled(bUploadEnabled);
        submitOverlay.setVisibility(bUploadEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a filter label as selected (pink, bold) or not (white, regular). NONE and any unlisted
     * type have no label, so nothing changes for them.
     */
    public void highlightFilter(CameraFilterView.FilterType type, boolean selected) {
        TextView label = null;
        switch (type) {
            case NONE:
                label = null;
                break;
            case FISHEYE:
                label = fisheyeLabel;
                break;
            case SEPIA:
                label = sepiaLabel;
                break;
            case B_AND_W:
                label = bwLabel;
                break;
            case CARTOONIFY:
                label = cartoonLabel;
                break;
            default:
                label = null;
                break;
        }

        if (label != null) {
            if (selected) {
                label.setTextColor(getResources().getColor(R.color.PetPinkDefault));
                Typeface typeface = ResourcesCompat.getFont(this, R.font.quicksand_bold);
                label.setTypeface(typeface);
            } else {
                label.setTextColor(getResources().getColor(R.color.White));
                Typeface typeface = ResourcesCompat.getFont(this, R.font.quicksand_regular);
                label.setTypeface(typeface);
            }
        }
    }

    /**
     * Detaches the tag. If it was the pending tag it is cleared and the lookup hidden; otherwise
     * it is removed from the accepted list, which does nothing if it was not there.
     */
    public void removeTag(UploadablePhotoTag tr) {
        // remove this from the preview
        tr.detach();

        if (tr == pendingTag) {
            pendingTag = null;
            // hide the tag lookup layer
            photoTagLayout.setVisibility(View.GONE);
        } else {
            photoTags.remove(tr);
        }
    }

    /**
     * Opens a pack's sticker grid and hides the other controls and the pack list. The first call
     * creates the list, its layout manager and adapter, and makes the sticker layer pass touches
     * to the shared listener. Later calls swap the adapter's pack and refresh it.
     */
    private void showStickerPack(StickerPack pack) {
        if (stickerPackView1 != null) {
            stickerPackView1.cancelAnimation();
            stickerPackView2.cancelAnimation();
            stickerPackView3.cancelAnimation();
        }

        // stickerList, scrollToggleManager and stickerAdapter are created together here, so a null
        // list means none of them exist yet.
        if (stickerList == null) {
            // the sticker layer passes touches on to our touch listener
            stickerLayer.setDelegateListener(touchListener);

            stickerList = findViewById(R.id.recycle_sticker_lotties);
            scrollToggleManager = new LayoutManagerScrollToggle(this);
            stickerList.setLayoutManager(scrollToggleManager);

            stickerAdapter = new StickerAdapter(pack);
            stickerList.setAdapter(stickerAdapter);
            stickerAdapter.setAnimating(true);
        } else {
            // setAnimating also notifies the adapter that its data changed, which rebinds the grid
            // to the new pack.
            stickerAdapter.pack = pack;
            stickerAdapter.setAnimating(true);
        }

        // show sticker pack information
        packTitle.setText(pack.packName);
        packArtist.setText(pack.artist);

        // scroll to the top of the pack
        stickerList.scrollToPosition(0);

        // Only the open pack's layout and list stay visible.
        filterScroll.setVisibility(View.GONE);
        colourControls.setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.GONE);
        stickerPackSelect.setVisibility(View.GONE);
        stickerSetLayout.setVisibility(View.VISIBLE);
        stickerList.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the current pack's stickers in the three-column grid. A long press on an item starts a
     * drag of a copy of it. setAnimating controls whether bound items play.
     */
    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        StickerPack pack;
        /**
         * Read by each holder at bind time, so changing it needs a data-set refresh to reach items
         * already on screen.
         */
        private boolean animate = false;

        // item sizing
        private int padding, itemSize;

        /**
         * Fits three items across the screen, less padding on both sides, up to 160 dp. At density
         * 2 and 1080 px wide, padding is 32 and the item is 360 - 64 = 296 px; at 1440 px wide it
         * would be 416 and is capped at 320.
         */
        StickerAdapter(StickerPack thisPack) {
            pack = thisPack;

            // calculate padding and item size to fill the space well
            DisplayMetrics dm = CameraPreviewActivity.this.getResources().getDisplayMetrics();
            padding = (int) (16f * dm.density);
            int maxSpan = dm.widthPixels / 3;
            int marginSpan = padding * 2;
            itemSize = maxSpan - marginSpan;
            int maxSize = (int)(160 * dm.density);
            if (itemSize > maxSize) {
                itemSize = maxSize;
            }
        }

        // starts dragging the given sticker, unless a drag is already going on
        private void tryAddSticker(LottieWithSource source) {
            // No drags start on the upload screen, and none while another drag is running.
            if (CameraPreviewActivity.this.mode == MODE_EDIT) {
                return;
            }

            // only begin a drag if there isn't one
            if (touchListener.dragSticker == null) {
                touchListener.beginDrag(CameraPreviewActivity.this, source);
            }
        }

        // starts or stops the stickers in the list animating
        void setAnimating(boolean b) {
            // Refreshes all items so each holder plays or stops according to the new flag.
            animate = b;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout root = new LinearLayout(CameraPreviewActivity.this);

            root.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_shadow, null));
            root.setPadding(padding, padding, padding, padding);
            LottieWithSource source = new LottieWithSource(CameraPreviewActivity.this);
            // Items start a drag after a 200 ms long press, each copying its own view.
            source.setLongPressAction(200L, () -> tryAddSticker(source));
            root.addView(source);
            return new StickerViewHolder(root);
        }

        @Override
        public int getItemCount() {
            // One item per file in the current pack.
            return pack.getFileCount();
        }

        /**
         * Each bind loads the file at that position in the pack and plays or stops it according to
         * the adapter flag.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((StickerViewHolder) holder).bindSticker(pack.getFilePath(position));
        }

        /**
         * Rebinding with null keeps the loaded file but stops the animation while animate is
         * false.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // tell the holder to stop animating
            ((StickerViewHolder) holder).bindSticker(null);
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView only reuses a holder for the
            // same position.
            return position;
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {
            private LottieWithSource m_LottieSticker;

            /**
             * The container holds exactly the one sticker view added in onCreateViewHolder, so
             * child 0 is that view.
             */
            StickerViewHolder(LinearLayout container) {
                super(container);

                // we know it's the only view we'll be adding to it
                m_LottieSticker = (LottieWithSource) container.getChildAt(0);

                // set the size to the detected size
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
                params.gravity = Gravity.CENTER;
                m_LottieSticker.setLayoutParams(params);
                m_LottieSticker.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // List items loop whenever they play.
                m_LottieSticker.loop(true);
            }

            /**
             * Binds a sticker to the holder and starts or stops its animation.
             * @param resource The sticker to show. Leave as null to keep the current one.
             */
            void bindSticker(String resource) {
                if (resource != null) {
                    m_LottieSticker.setAnimation(resource);
                }

                if (animate) {
                    m_LottieSticker.playAnimation();
                } else {
                    m_LottieSticker.cancelAnimation();
                }
            }
        }
    }

    /**
     * A named set of sticker files from one folder. Paths are the folder joined to a file name,
     * and colour is used as the index of the default file.
     */
    public static class StickerPack {

        /**
         * Index into files for the pack preview, not a colour value.
         */
        int colour;
        String folder;
        String artist;
        String packName;
        String[] files;

        private StickerPack(String artist, String packName, int colour, String folder, String[] files) {
            this.artist = artist;
            this.packName = packName;

            this.colour = colour;
            this.folder = folder;
            this.files = files;
        }

        /**
         * Each factory makes a new pack with a fixed folder and file list. The list order sets the
         * grid order and the default-file index.
         */
        static StickerPack creamTeamPack() {
            return new StickerPack("Ria Tamsel", "Cream Team", 0, "ria_stickers/", new String[]{
                    "clever_boy.json",
                    "flower_star.json",
                    "glasses_1.json",
                    "glasses_2.json",
                    "glasses_3.json",
                    "glasses_4.json",
                    "icypole_cat.json",
                    "icypole_dog.json",
                    "spinning_hat.json",
                    "umbrella.json",
                    "ria-apple.json",
                    "ria-ballcream.json",
                    "ria-bowtie2.json",
                    "ria-coolflag.json",
                    "ria-cupcake.json",
                    "ria-gumboots.json",
                    "ria-headband.json",
                    "ria-hot.json",
                    "ria-partyhat1.json",
                    "ria-partyhat2.json",
                    "ria-partyhat3.json",
                    "ria-safarihat2.json",
                    "ria-safarihat3.json",
                    "ria-watermelon.json",
                    "ria-wristband.json",
            });
        }

        static StickerPack animalWonderlandPack() {
            return new StickerPack("Noor Blevin", "Animal Wonderland", 0, "noor_stickers/", new String[]{
                    "catbox.json",
                    "flawless.json",
                    "free_hugs.json",
                    "hamster.json",
                    "hi.json",
                    "hot_dog.json",
                    "on_the_phone.json",
                    "racoon.json",
                    "treat_yo_self.json",
                    "trouble.json",
                    "noor-busy.json",
                    "noor-catcurlers.json",
                    "noor-catmouse.json",
                    "noor-cheese.json",
                    "noor-christmasdog.json",
                    "noor-coneofshame.json",
                    "noor-heygirl.json",
                    "noor-home.json",
                    "noor-letsdance.json",
                    "noor-letswalk.json",
                    "noor-mouse.json",
                    "noor-pickmeup.json",
                    "noor-yummy.json",
            });
        }

        static StickerPack ruffWoofBarkPack() {
            return new StickerPack("Oskar Fenwood", "Ruff Woof Bark", 8, "oskar_stickers/", new String[]{
                    "bird.json",
                    "cat.json",
                    "crown.json",
                    "dog.json",
                    "doggo.json",
                    "dream.json",
                    "fluffy.json",
                    "pet_pet.json",
                    "scratch.json",
                    "walkies.json",
                    "oskar-approved.json",
                    "oskar-award.json",
                    "oskar-bandana.json",
                    "oskar-bestfriends.json",
                    "oskar-cornercat.json",
                    "oskar-cornerdog.json",
                    "oskar-dinner.json",
                    "oskar-home.json",
                    "oskar-meow.json",
                    "oskar-shades.json",
            });
        }

        public String getFilePath(int item) {
            // The folder already ends with a slash, so joining gives paths like
            // "ria_stickers/umbrella.json".
            return folder + files[item];
        }

        public int getFileCount() { return files.length; }

        String getDefaultFilePath() {
            // Uses colour as the index: 0 picks the first file.
            return folder + files[colour];
        }
    }

    /**
     * Flips tagging and its underline. Turning it off with a pending tag removes that tag. Every
     * other case, including turning it off with no pending tag, goes to the instruction dialog,
     * which only appears once.
     */
    private void togglePhotoTagging() {
        photoTagging = !photoTagging;
        underlinePhotoTag.setVisibility(photoTagging ? View.VISIBLE : View.INVISIBLE);

        if (!photoTagging && pendingTag != null) {
            removeTag(pendingTag);
        } else {
            // show a dialog explaining photo tagging - only once ever
            notifyUserOfPhotoTagging();
        }
    }

    private void notifyUserOfPhotoTagging() {
        // The session store records that the instructions were seen, so the dialog is not shown
        // again.
        if (!uploader.sessionStore.hasSeenPhotoTagInstructions()) {
            // show a dialog explaining photo tagging
            Resources resources = getResources();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(resources.getString(R.string.text_how_to_photo_tag_text));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(resources.getString(R.string.text_ok), (dialog, which) -> { });
            alertDialog.create().show();

            // Marked as seen when the dialog is shown, without waiting for the user to dismiss it.
            uploader.sessionStore.setPhotoTagInstructionsSeen(true);
        }
    }

}
