package com.weather.pangea.dal.tessera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weather.pangea.dal.AbstractHttpDataProvider;
import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.graphics.NativeBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;
import okhttp3.OkHttpClient;

/**
 * The data provider of a Tessera map: product info from its capability, tiles from the layers'
 * tile URL template. An image tile becomes its pixels, four bytes each in R, G, B, A order, not
 * premultiplied, rows from the top (what the tile renderers read); a tile of a layer whose extension
 * is {@code bin} is a data grid (such as the 32-bit floats of wind speed) and is kept as sent.
 */
@ThreadSafe
public class TesseraDataProvider extends AbstractHttpDataProvider<NativeBuffer> {
    private static final String GRID_EXTENSION = "bin";

    /**
     * @param urlBuilder the URLs of the map (its root, member and map keys)
     * @param client the HTTP client
     */
    public TesseraDataProvider(TesseraUrlBuilder urlBuilder, OkHttpClient client) {
        super(urlBuilder, new TesseraProductInfoParser(), client);
    }

    @Override
    protected NativeBuffer createTileData(TileDownloadParameters parameters, byte[] body) throws IOException {
        // The infos of this provider come from its own parser, so they are Tessera infos.
        String extension = ((TesseraProductInfo) parameters.getProductInfo()).getMetaData().getExtension();
        if (GRID_EXTENSION.equals(extension)) {
            // Grid bytes are copied unchanged, with no decoding or reordering.
            return toNativeBuffer(body);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unpremultiplied, so colour channels keep their values where alpha is below 255 instead
        // of being scaled by it.
        options.inPremultiplied = false;
        // Eight bits per channel, so every pixel fits the four bytes unpacked below.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
        // decodeByteArray gives null for bytes it cannot decode as an image.
        if (bitmap == null) {
            throw new IOException("Tile is not an image");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are copied into the array, so the bitmap's memory can be released before the
        // loop.
        bitmap.recycle();
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Unpacks ARGB ints into R, G, B, A bytes: 0x80FF4020 becomes FF, 40, 20, 80. Each
            // cast keeps only the low eight bits.
            rgba[i * 4] = (byte) (pixel >> 16);
            rgba[i * 4 + 1] = (byte) (pixel >> 8);
            rgba[i * 4 + 2] = (byte) pixel;
            rgba[i * 4 + 3] = (byte) (pixel >>> 24);
        }
        return toNativeBuffer(rgba);
    }

    private static NativeBuffer toNativeBuffer(byte[] bytes) {
        NativeBuffer data = NativeBuffer.allocate(bytes.length);
        ByteBuffer buffer = data.getBuffer();
        buffer.put(bytes);
        // After put the position is at the end; rewinding lets readers start at byte 0.
        buffer.rewind();
        return data;
    }
}
