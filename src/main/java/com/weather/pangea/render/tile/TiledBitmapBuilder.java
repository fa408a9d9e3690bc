package com.weather.pangea.render.tile;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;

import com.weather.pangea.internal.Preconditions;

import java.nio.IntBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * Utility class to build tiled bitmaps in chunks.
 */
@NotThreadSafe
class TiledBitmapBuilder {
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Pixel data of the bitmap being built
     */
    private final int[] pixelValues;
    private final boolean flipVertical;

    private boolean dirty;

    /**
     * Constructs a TiledBitmapBuilder
     *
     * @param imageWidth   The width of the final bitmap
     * @param imageHeight  The height of the final bitmap
     * @param fillColor    The initial color of the bitmap fill
     * @param flipVertical Whether added pixel data is inserted vertically flipped
     */
    TiledBitmapBuilder(final int imageWidth, final int imageHeight, @ColorInt final int fillColor,
                       final boolean flipVertical) {
        Preconditions.checkArgument(imageWidth > 0, "imageWidth must be greater than zero.");
        Preconditions.checkArgument(imageHeight > 0, "imageHeight must be greater than zero.");
        // Division avoids overflow in the check itself; width times height must fit in an int for
        // the pixel array. Example: 46341 by 46341 is rejected.
        Preconditions.checkArgument(imageWidth <= Integer.MAX_VALUE / imageHeight,
            "Image size is too big for integers: Limit the level of detail or limit the geographic "
                + "area being represented by setting clipping bounds.");

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.flipVertical = flipVertical;

        final int allPixels = imageWidth * imageHeight;
        pixelValues = new int[allPixels];
        // Every pixel starts at fillColor, so parts never added keep that color.
        Arrays.fill(pixelValues, fillColor);
    }

    /**
     * Adds pixels to the tiled bitmap.
     *
     * @param startX The origin of the integer buffer starting at the left
     * @param startY The origin of the integer buffer starting at the top
     * @param width The width of the integer buffer
     * @param height The height of the integer buffer
     * @param pixelComponents The pixel data to draw to the origin in this bitmap
     */
    void addPixels(int startX, int startY,
                   final int width, final int height, final IntBuffer pixelComponents) {
        Preconditions.checkArgument(startX > -1 && startX < imageWidth, "Data must start within width");
        Preconditions.checkArgument((startX + width) <= imageWidth, "Data is too wide to add to image");

        // Under flipping, startY counts from the bottom: an image 256 high with startY 0 and
        // height 64 writes rows 192 to 255.
        if (flipVertical) {
            // Automatically handle a vertically flipped context by just flipping the insertion data
            startY = imageHeight - startY - height;
        }

        // Height bounds are checked after the flip, against the rows actually written.
        Preconditions.checkArgument(startY > -1 && startY < imageHeight, "Data must start within height");
        Preconditions.checkArgument((startY + height) <= imageHeight, "Data is too tall to add to image");

        dirty = true;

        if (flipVertical) {
            // Rows go bottom to top so the first buffer row lands lowest, turning the chunk upside
            // down.
            for (int y = (startY + height) - 1; y >= startY; y--) {
                final int offset = (imageWidth * y) + startX;
                pixelComponents.get(pixelValues, offset, width);
            }
        } else {
            for (int y = startY; y < (startY + height); y++) {
                final int offset = (imageWidth * y) + startX;
                pixelComponents.get(pixelValues, offset, width);
            }
        }
    }

    /**
     * Builds the bitmap from the given pixel data.
     *
     * @return The built bitmap.
     */
    Bitmap build() {
        // The pixel array is reused, so later addPixels calls build on the earlier content; dirty
        // is cleared only here.
        dirty = false;
        return Bitmap.createBitmap(pixelValues, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return If any pixel data has been added to this builder since the last build.
     */
    boolean isDirty() {
        return dirty;
    }
}
