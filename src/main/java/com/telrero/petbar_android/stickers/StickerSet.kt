package com.telrero.petbar_android.stickers

import android.view.View
import com.telrero.petbar_android.activity.CameraPreviewActivity
import kotlin.math.max

/**
 * Where each placed sticker sits on the picture, in fractions of the picture (0 to 1 from its
 * top-left corner), so the placement can be rendered at any output size. textureId is the index of
 * the sticker's animation in [getStickerFiles], or -1 when its file is not registered.
 */
class StickerSet private constructor(val stickers: List<Sticker>) {

    /**
     * The sticker is drawn as a square of side sizeX picture widths (sizeY picture heights)
     * around its centre, turned by rotation degrees clockwise.
     */
    class Sticker(
        val textureId: Int,
        val centerX: Float,
        val centerY: Float,
        val sizeX: Float,
        val sizeY: Float,
        val rotation: Float
    )

    companion object {
        private val stickerFiles = mutableListOf<String>()

        /**
         * Adds the files of every pack to the list the texture ids index; a file registered before
         * keeps its index.
         */
        fun registerPacks(packs: Array<CameraPreviewActivity.StickerPack>) {
            synchronized(stickerFiles) {
                for (pack in packs) {
                    for (i in 0 until pack.fileCount) {
                        val path = pack.getFilePath(i)
                        if (!stickerFiles.contains(path)) {
                            stickerFiles.add(path)
                        }
                    }
                }
            }
        }

        fun getStickerFiles(): List<String> = stickerFiles

        /**
         * Measures the sticker views against the picture shown in backgroundImage. offsetX and
         * offsetY are the letterbox bands around the picture inside that view; spacing is how far
         * the sticker views' parent coordinates start above the view.
         */
        fun create(
            backgroundImage: View, lottieViews: List<LottieWithSource>,
            offsetX: Int, offsetY: Int, spacing: Int
        ): StickerSet {
            val pictureWidth = (backgroundImage.width - 2 * offsetX).toFloat()
            val pictureHeight = (backgroundImage.height - 2 * offsetY).toFloat()
            val stickers = lottieViews.map { view ->
                // The views keep the aspect of their animation, which fills a square tile along
                // its longer side.
                val side = max(view.width, view.height).toFloat()
                Sticker(
                    stickerFiles.indexOf(view.src),
                    (view.left + view.width * 0.5f - offsetX) / pictureWidth,
                    (view.top - spacing + view.height * 0.5f - offsetY) / pictureHeight,
                    side / pictureWidth,
                    side / pictureHeight,
                    view.rotation
                )
            }
            return StickerSet(stickers)
        }
    }
}
