/*
 * Wraps two native objects behind one Java facade: a native library handle used for pausing,
 * resuming, drawing and particle systems, and a graphics handle used for shaders, textures,
 * meshes, render targets, layers and view bounds. Both are created in the constructor, after the
 * static block has loaded the native library. Created resources go into per-kind collections so
 * destroy() can detach each one still reachable before releasing both native objects. The inner
 * ParticleSystem keeps its own library and instance handles and forwards each call to a matching
 * static native method. The class is marked not thread-safe, so callers must keep use on one
 * thread or synchronize it themselves.
 */
package com.weather.pangea.graphics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class MapGraphics {

    /**
     * Compared with ConfigurationInfo.reqGlEsVersion, which keeps the major version in the upper
     * 16 bits and the minor version in the lower bits, so a device reporting 3.0 or 3.1 passes and
     * one reporting 2.0 does not.
     */
    private static final int GLES_30_VERSION = 0x30000;

    // using WeakHashMaps to track graphics-library objects so they can be automatically "destroyed"
    // in destroy()
    private final Collection<Shader> shaders = Collections.newSetFromMap(new WeakHashMap<Shader, Boolean>());
    private final Collection<Texture> textures = Collections.newSetFromMap(new WeakHashMap<Texture, Boolean>());
    /**
     * Unlike the other collections, layers are held strongly, in insertion order, and duplicates
     * are kept, so a layer stays referenced until removeLayer drops it; destroy() does not visit
     * this list.
     */
    private final Collection<Layer> layers = new ArrayList<>();
    private final Collection<Mesh> meshes = Collections.newSetFromMap(new WeakHashMap<Mesh, Boolean>());
    private final Collection<RenderTarget> renderTargets = Collections.newSetFromMap(new WeakHashMap<RenderTarget, Boolean>());

    /**
     * Zero after destroy(); pause, resume, drawEx and both particle-creation methods check for
     * zero first and throw IllegalStateException.
     */
    private long nativeLibraryHandle;
    /**
     * Graphics-object handle passed to each non-library native call and handed to textures,
     * meshes, shaders and render targets so they reach the same native object; it is final and
     * never reset.
     */
    private final long handle;
    private AssetManager theAssetManager;

    static {
        // Must run before any native method of this class is invoked, including the static ones,
        // which is why it lives in a static initializer rather than in the constructor.
        LibraryLoader.loadLibrary();
    }

    /**
     * Returns zero once destroy() has run.
     */
    public long getNativeLibraryHandle() {
        return nativeLibraryHandle;
    }
    /**
     * Creates the library object first and then the graphics object; neither result is checked for
     * zero here, so a zero library handle only shows up later as IllegalStateException from the
     * guarded methods.
     */
    public MapGraphics(AssetManager assetManager) {
        nativeLibraryHandle = NativeLibrary_create();
        handle = create();
        theAssetManager = assetManager;
    }

    /**
     * Shares only the asset manager; the copy builds its own native library and graphics objects
     * and starts with no shaders, textures, meshes, render targets or layers.
     */
    protected MapGraphics(MapGraphics other) {
        this(other.theAssetManager);
    }

    @Override
    public MapGraphics clone() {
        return new MapGraphics(this);
    }

    /**
     * Forwards straight to the native library; like resume(), it throws IllegalStateException
     * after destroy() has zeroed the library handle.
     */
    public void pause() {
        if (0 == nativeLibraryHandle) {
            throw new IllegalStateException("nativeLibraryHandle is 0");
        }
        NativeLibrary_pause(nativeLibraryHandle);
    }

    public void resume() {
        if (0 == nativeLibraryHandle) {
            throw new IllegalStateException("nativeLibraryHandle is 0");
        }
        NativeLibrary_resume(nativeLibraryHandle);
    }

    public ParticleSystem createParticleSystemWithAsset(String assetName) {
        if (0 == nativeLibraryHandle) {
            throw new IllegalStateException("nativeLibraryHandle is 0");
        }
        // This local handle shadows the graphics handle field; here it names the new particle
        // instance, loaded from the named asset through the stored asset manager.
        long handle = NativeLibrary_Particles_create(nativeLibraryHandle, theAssetManager, assetName);
        if (0 == handle) {
            // A zero instance handle means creation did not succeed; the dummy reports isNull() as
            // true, and each of its methods other than isNull() and isValid() throws
            // IllegalStateException, so callers should test isValid() first.
            return new ParticleSystem(); // hand back a dummy on failure
        }
        ParticleSystem newParticleSystem = new ParticleSystem(nativeLibraryHandle, handle);
        // Both the UV and the temperature region are set to the whole -180..180 by -90..90 range;
        // the XML path below sets neither region.
        newParticleSystem.setUvMapRegion(-180.0f, -90.0f, 180.0f, 90.0f); // assume global region
        newParticleSystem.setTemperatureMapRegion(-180.0f, -90.0f, 180.0f, 90.0f); // assume global region
        return newParticleSystem;
    }

    public ParticleSystem createParticleSystemWithXML(String xml) {
        if (0 == nativeLibraryHandle) {
            throw new IllegalStateException("nativeLibraryHandle is 0");
        }
        // Same zero check and dummy fallback as the asset path, but no map regions are set on the
        // returned system.
        long handle = NativeLibrary_Particles_createWithXML(nativeLibraryHandle, xml);
        if (0 == handle) {
            return new ParticleSystem(); // hand back a dummy on failure
        }
        return new ParticleSystem(nativeLibraryHandle, handle);
    }

    /**
     * Static and independent of any instance, so it can be checked before constructing
     * MapGraphics; it reads the GLES version the device declares through ActivityManager.
     */
    public static boolean isGles30Supported(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= GLES_30_VERSION;
    }

    /**
     * Pushes the visible u/v range and zoom factor to the native library before drawing, so each
     * draw uses the values passed in this call.
     */
    public void drawEx(float minu, float minv, float maxu, float maxv, float zoomFactor) {
        if (0 == nativeLibraryHandle) {
            throw new IllegalStateException("nativeLibraryHandle is 0");
        }
        NativeLibrary_update(nativeLibraryHandle, minu, minv, maxu, maxv, zoomFactor);
        NativeLibrary_draw(nativeLibraryHandle);
    }

    public void draw() {
    }

    /**
     * Asks only the native graphics object; per-layer state is checked separately by
     * layerNeedsUpdate().
     */
    public boolean needsUpdate() {
        return needsUpdate(handle);
    }

    @VisibleForTesting
    static native boolean needsUpdate(long nativeHandle);

    /**
     * Iterates the copy from getLayers() and stops at the first layer that needs an update; with
     * no layers it returns false.
     */
    public boolean layerNeedsUpdate() {
        for (Layer layer : getLayers()) {
            if (layer.needsUpdate()) {
                return true;
            }
        }
        return false;
    }

    public void update() {
        update(handle);
    }

    @VisibleForTesting
    static native void update(long nativeHandle);

    /**
     * The native call takes the edges in top, right, bottom, left order, the same order
     * setWorldBounds uses.
     */
    public void setScreenBounds (MapRect screenBounds) {
        setScreenBounds(handle, screenBounds.getTop(), screenBounds.getRight(), screenBounds.getBottom(), screenBounds.getLeft());
    }

    @VisibleForTesting
    static native void setScreenBounds(long nativeHandle, float top, float right, float bottom, float left);

    /**
     * Order matters: the shader builds its native object first, the graphics object registers it
     * and returns a reference, and only then does the shader receive that reference and this
     * graphics handle. The shader is tracked weakly so destroy() can clear it while it is still
     * reachable.
     */
    public void addShader (Shader shader) {
        long shaderHandle = shader.createNative();
        int shaderRef = addShader(handle, shaderHandle);
        shader.setGraphicsReferences(shaderRef, this.handle);
        shaders.add(shader);
    }

    /**
     * Creates a new instance of {@link Texture} using {@link DataType#BYTE}, RGBA buffer format,
     * {@link TextureFilter#LINEAR} min/mag filters, and using mipmaps.
     * @see MapGraphics#createTexture(int, int, DataType, ImageFormat, ImageFormat, boolean, TextureFilter, TextureFilter, ByteBuffer, TextureCreatedCallback)
     */
    public Texture createTexture (int width, int height, ByteBuffer byteBuffer, @Nullable TextureCreatedCallback callback) {

        return createTexture(width, height, DataType.BYTE, byteBuffer, callback);
    }

    /**
     * Creates a new instance of {@link Texture} using RGBA buffer format, {@link TextureFilter#LINEAR} min/mag filters, and using mipmaps.
     * @see MapGraphics#createTexture(int, int, DataType, ImageFormat, ImageFormat, boolean, TextureFilter, TextureFilter, ByteBuffer, TextureCreatedCallback)
     */
    public Texture createTexture (int width, int height, DataType type, ByteBuffer byteBuffer, @Nullable TextureCreatedCallback callback) {

        return createTexture(width, height, type, ImageFormat.RGBA, ImageFormat.RGBA, true, TextureFilter.LINEAR, TextureFilter.LINEAR, byteBuffer, callback);
    }

    /**
     * Creates a new instance of {@link Texture}
     * @param width the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @param type the data type of the pixel color values (i.e. byte, float)
     * @param buffFmt the format of the bytes or floats in the buffer.
     * @param internalFormat the format of the bytes or floats in the texture.
     * @param useMipMaps true if mipmaps should be used.
     * @param minFilter the type of filter to use when the size of the texture is less than the dimensions
     * @param magFilter the type of filter to use when the size of the texture is greater than the dimensions
     * @param byteBuffer the byteBuffer with the initial contents for the texture data
     * @param callback a callback to be called when the texture is created. Can be null.
     * @return a new instance of {@link Texture}. The contents of the byteBuffer that was passed in may be uploaded
     * to the GPU in a separate thread.
     */
    public Texture createTexture (int width, int height, DataType type, ImageFormat buffFmt, ImageFormat internalFormat, boolean useMipMaps, TextureFilter minFilter, TextureFilter magFilter, ByteBuffer byteBuffer, @Nullable TextureCreatedCallback callback) {
        // Dimensions are checked before the buffer, so a width of 0 fails here with its own
        // message instead of in the buffer size check.
        if (width <= 0) {
            throw new IllegalArgumentException("image width must be greater than zero; it was " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("image height must be greater than zero; it was " + height);
        }

        // Bytes per pixel are the buffer format's channels times element size; for example RGBA
        // bytes give 4 * 1, so a 256x256 texture needs 262144 bytes.
        GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(byteBuffer, width, height, buffFmt.getDataPerPixels() * type.getSize());

        // The placeholder is bound to this graphics handle and passed into the native call as its
        // output texture, and the reference that call returns is then stored on the same object
        // before it is tracked.
        Texture createdTexture = Texture.createPlaceholder(this.handle);
        createdTexture.setTextureRef(createTexture(handle, width, height, type.getCode(), buffFmt.getCode(), internalFormat.getCode(), useMipMaps, minFilter.getCode(), magFilter.getCode(), byteBuffer, callback, createdTexture));
        textures.add(createdTexture);

        return createdTexture;
    }

    /**
     * @return A new instance of {@link Mesh}.
     */
    public Mesh createMesh () {
        // The native mesh is created first and wrapped together with this graphics handle; the
        // mesh is then tracked weakly for destroy().
        Mesh mesh = new Mesh(createMesh(handle), this.handle);
        meshes.add(mesh);
        return mesh;
    }

    public RenderTarget createRenderTarget (int width, int height, DataType type, boolean addDepthBuffer) {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be greater than zero; it was " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be greater than zero; it was " + height);
        }

        // The placeholder is registered before the native call so destroy() can reach it, and it
        // is handed to the native side as the output texture argument.
        Texture textureForRenderTarget = Texture.createPlaceholder(this.handle);
        textures.add(textureForRenderTarget);

        int textureRef = createRenderTargetWithoutTexture(this.handle, width, height, type.getCode(), addDepthBuffer, textureForRenderTarget);
        // Passes true here, while the overload that takes a caller's Texture passes false with
        // that texture.
        RenderTarget renderTarget = new RenderTarget(this.handle, textureRef, true, textureForRenderTarget);
        renderTargets.add(renderTarget);

        return renderTarget;
    }

    public RenderTarget createRenderTarget (Texture texture, boolean addDepthBuffer) {
        int textureRef = texture.getTextureRef();
        long textureHandle = texture.getHandle();
        // A texture counts as created if it has either a non-negative reference or a nonzero
        // handle; it is rejected only when both are missing.
        if (textureRef < 0 && textureHandle == 0) {
            throw new IllegalArgumentException("Texture not created yet");
        }

        // A nonzero handle takes precedence and the reference is used only when the handle is
        // zero: reference 3 with handle 0 goes through createRenderTargetWithTextureRef, while any
        // nonzero handle uses createRenderTargetWithTexture whatever the reference is.
        int refFromRenderTarget = textureHandle == 0
                ? createRenderTargetWithTextureRef(this.handle, textureRef, addDepthBuffer)
                : createRenderTargetWithTexture(this.handle, textureHandle, addDepthBuffer);
        RenderTarget renderTarget = new RenderTarget(this.handle, refFromRenderTarget, false, texture);
        renderTargets.add(renderTarget);

        return renderTarget;
    }

    @VisibleForTesting
    static native int addShader (long nativeHandle, long nativeShaderHandle);

    /**
     * The Java list is updated before the native call; adding the same layer twice leaves two
     * entries and makes two native adds.
     */
    public void addLayer (Layer layer) {
        layers.add(layer);
        addLayer(handle, layer.getHandle());
    }

    public void removeLayer (Layer layer) {
        // Collection.remove drops only the first matching entry, and the native removal runs only
        // when the layer was in the list, so removing an unknown layer does nothing.
        if (layers.remove(layer)) {
            removeLayer(handle, layer.getHandle());
        }
    }

    /**
     * Edges go in the same top, right, bottom, left order as setScreenBounds.
     */
    public void setWorldBounds (MapRect worldBounds) {
        setWorldBounds(handle, worldBounds.getTop(), worldBounds.getRight(), worldBounds.getBottom(), worldBounds.getLeft());
    }

    @VisibleForTesting
    static native int setWorldBounds(long nativeHandle, float top, float right, float bottom, float left);

    /**
     * Hands the runnable to the native graphics object instead of running it here.
     */
    public void queueEvent(Runnable runnable) {
        queueEvent(handle, runnable);
    }

    @VisibleForTesting
    static native void queueEvent(long nativeHandle, Runnable runnable);

    /**
     * The level of detail goes straight to the native setLod with no range check on this side.
     */
    public void setLodToRender(int lod) {
        setLod(handle, lod);
    }

    @VisibleForTesting
    static native void setLod(long nativeHandle, int lod);

    protected long getHandle() {
        return handle;
    }

    @VisibleForTesting static native long create();

    @VisibleForTesting static native void addLayer(long nativeHandle, long nativeLayerHandle);

    @VisibleForTesting static native void removeLayer(long nativeHandle, long nativeLayerHandle);

    @VisibleForTesting static native int createRenderTargetWithoutTexture(long nativeHandle, int width, int height, int textureDataTypeCode, boolean withDepth, Texture outputTexture);

    @VisibleForTesting static native int createRenderTargetWithTexture(long nativeHandle, long textureHandle, boolean withDepth);

    @VisibleForTesting static native int createRenderTargetWithTextureRef(long nativeHandle, int textureRef, boolean withDepth);

    @VisibleForTesting static native int createTexture(long nativeHandle, int width, int height, int type, int bufferFormatCode, int formatCode, boolean useMipMaps, int minFilterCode, int magFilterCode, ByteBuffer byteBuffer, @Nullable TextureCreatedCallback callback, Texture outputTexture);

    @VisibleForTesting static native int createMesh(long nativeHandle);

    @VisibleForTesting static native void draw(long nativeHandle);

    @VisibleForTesting
    static native void destroy(long nativeHandle);

    /**
     * Returns a new list on each call, so callers and layerNeedsUpdate() can iterate or change it
     * without touching the tracked layers.
     */
    List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    /**
     * Teardown order: each still-reachable shader, texture, mesh and render target is detached
     * first, then the graphics object is destroyed, then the native library, whose handle is
     * zeroed so the guarded methods throw afterwards. Weakly tracked objects that were already
     * collected are no longer in their sets, and layers are not visited.
     */
    public void destroy() {
        for (Shader shader : shaders) {
            if (shader != null) {
                shader.clearGraphics();
            }
        }
        for (Texture texture : textures) {
            if (texture != null) {
                texture.clearGraphics();
            }
        }
        for (Mesh mesh : meshes) {
            if (mesh != null) {
                mesh.clearGraphics();
            }
        }
        for (RenderTarget renderTarget : renderTargets) {
            if (renderTarget != null) {
                renderTarget.clearGraphics();
            }
        }
        destroy(handle);
        NativeLibrary_destroy(nativeLibraryHandle);
        nativeLibraryHandle = 0;
    }

    private static native void NativeLibrary_draw(long nativeLibraryHandle);

    private static native void NativeLibrary_pause(long nativeLibraryHandle);

    private static native void NativeLibrary_resume(long nativeLibraryHandle);

    private static native void NativeLibrary_update(long nativeLibraryHandle, float minu, float minv, float maxu, float maxv, float zoomFactor);

    private static native void NativeLibrary_destroy(long nativeLibraryHandle);

    private static native long NativeLibrary_create();

    // Particle system wrappers

    private static native long NativeLibrary_Particles_create(long libraryHandle, AssetManager assetManager, String assetName);

    private static native long NativeLibrary_Particles_createWithXML(long libraryHandle, String xml);

    private static native void NativeLibrary_Particles_destroy(long libraryHandle, long instanceHandle);

    private static native void NativeLibrary_Particles_setSpriteSheet (long libraryHandle, long instanceHandle, Bitmap bitmap);

    private static native void NativeLibrary_Particles_setUv(long libraryHandle, long instanceHandle, Bitmap bitmap);

    private static native void NativeLibrary_Particles_setUvScale(long libraryHandle, long instanceHandle, float uvscale);

    private static native void NativeLibrary_Particles_setUvMapRegion(long libraryHandle, long instanceHandle, float minx, float miny, float maxx, float maxy);

    private static native void NativeLibrary_Particles_setTemperaturePalette(long libraryHandle, long instanceHandle, Bitmap bitmap);

    private static native void NativeLibrary_Particles_setTemperatureData(long libraryHandle, long instanceHandle, Bitmap bitmap);

    private static native void NativeLibrary_Particles_setTemperatureMapRegion(long libraryHandle, long instanceHandle, float minx, float miny, float maxx, float maxy);

    private static native void NativeLibrary_Particles_setDurationScale(long libraryHandle, long instanceHandle, float durationScale);

    private static native void NativeLibrary_Particles_setEnabled(long libraryHandle, long instanceHandle, boolean enabled);

    private static native void NativeLibrary_Particles_enableZoomDependantVelocity(long libraryHandle, long instanceHandle, boolean enable);

    private static native void NativeLibrary_Particles_setZoomRangeForZoomDependantVelocity(long libraryHandle, long instanceHandle, float zamin, float zamax);

    private static native void NativeLibrary_Particles_enableClipping(long libraryHandle, long instanceHandle, boolean enable);

    private static native void NativeLibrary_Particles_setClipRegion(long libraryHandle, long instanceHandle, float minx, float miny, float maxx, float maxy);

    private static native void NativeLibrary_Particles_enableUvWrapping(long libraryHandle, long instanceHandle, boolean enable);

    private static native void NativeLibrary_Particles_enableTemperatureWrapping(long libraryHandle, long instanceHandle, boolean enabled);

    private static native void NativeLibrary_Particles_enableUvDebugging(long libraryHandle, long instanceHandle, boolean enabled);

    private static native void NativeLibrary_Particles_setMaxDuration(long libraryHandle, long instanceHandle, float maxDuration);

    private static native float NativeLibrary_Particles_getMaxDuration(long libraryHandle, long instanceHandle);

    private static native void NativeLibrary_Particles_setFadeIn(long libraryHandle, long instanceHandle, float minage, float maxage);

    private static native void NativeLibrary_Particles_setFadeOut(long libraryHandle, long instanceHandle, float minage, float maxage);

    private static native void NativeLibrary_Particles_setMinExtent(long libraryHandle, long instanceHandle, float minExtent, float maxExtent);

    private static native void NativeLibrary_Particles_setMaxParticleCount(long libraryHandle, long instanceHandle, long maxParticleCount);

    private static native void NativeLibrary_Particles_setEmissionRate(long libraryHandle, long instanceHandle, float emissionrate);

    private static native long NativeLibrary_Particles_getMaxParticleCount(long libraryHandle, long instanceHandle);

    private static native float NativeLibrary_Particles_getEmissionRate(long libraryHandle, long instanceHandle);

    private static native void NativeLibrary_Particles_setUvScalingFactors(long libraryHandle, long instanceHandle, float[] scales);

    private static native void NativeLibrary_Particles_setUvScalingFactorsInterpolation(long libraryHandle, long instanceHandle, int kind);

    private static native int NativeLibrary_Particles_getUvScalingFactorsInterpolation(long libraryHandle, long instanceHandle);

    /**
     * Inner, non-static class, so each instance holds a reference to its MapGraphics. A system is
     * either null, with both handles zero, or valid, with both nonzero; each operation other than
     * isNull() and isValid() calls sanityCheck() first.
     */
    public class ParticleSystem {
        private long libraryHandle;
        private long instanceHandle;

        /**
         * Builds the null instance returned when native creation yields no handle; it stays
         * unusable for everything but isNull() and isValid().
         */
        public ParticleSystem() {
            libraryHandle = 0;
            instanceHandle = 0;
        }

        /**
         * Package-private, so only this package can wrap real handles; a zero for either argument
         * throws IllegalArgumentException, so a constructed instance is never half-valid.
         */
        ParticleSystem(long library, long instance) {
            if (0 == library) {
                throw new IllegalArgumentException("libraryHandle cannot be null");
            }
            libraryHandle = library;
            if (0 == instance) {
                throw new IllegalArgumentException("instanceHandle cannot be null");
            }
            instanceHandle = instance;
        }

        public boolean isNull() {
            return 0 == libraryHandle || 0 == instanceHandle;
        }

        public boolean isValid() {
            return !isNull();
        }

        /**
         * Guards each native call so a zero handle is never passed on; it throws
         * IllegalStateException on the dummy and after destroy().
         */
        private void sanityCheck() {
            if (isNull()) {
                throw new IllegalStateException("ParticleSystem isNull()");
            }
        }

        /**
         * Both handles are zeroed after the native instance is released, so a second destroy() or
         * any later call throws IllegalStateException instead of reusing the released handles.
         */
        public void destroy() {
            sanityCheck();
            NativeLibrary_Particles_destroy(libraryHandle, instanceHandle);
            libraryHandle = 0;
            instanceHandle = 0;
        }

        public void setSpriteSheet(Bitmap image) {
            sanityCheck();
            NativeLibrary_Particles_setSpriteSheet(libraryHandle, instanceHandle, image);
        }

        public void setUv(Bitmap image) {
            sanityCheck();
            NativeLibrary_Particles_setUv(libraryHandle, instanceHandle, image);
        }

        @Deprecated
        public void setUvScale(float uvscale) {
            sanityCheck();
            NativeLibrary_Particles_setUvScale(libraryHandle, instanceHandle, uvscale);
        }

        public void setUvMapRegion(float minx, float miny, float maxx, float maxy) {
            sanityCheck();
            NativeLibrary_Particles_setUvMapRegion(libraryHandle, instanceHandle, minx, miny, maxx, maxy);
        }

        public void setTemperaturePalette(Bitmap map) {
            sanityCheck();
            NativeLibrary_Particles_setTemperaturePalette(libraryHandle, instanceHandle, map);
        }

        public void setTemperatureData(Bitmap data) {
            sanityCheck();
            NativeLibrary_Particles_setTemperatureData(libraryHandle, instanceHandle, data);
        }

        public void setTemperatureMapRegion(float minx, float miny, float maxx, float maxy) {
            sanityCheck();
            NativeLibrary_Particles_setTemperatureMapRegion(libraryHandle, instanceHandle, minx, miny, maxx, maxy);
        }

        public void setDurationScale(float durationScale) {
            sanityCheck();
            NativeLibrary_Particles_setDurationScale(libraryHandle, instanceHandle, durationScale);
        }

        /**
         * Feeds one bitmap to both the UV and the temperature inputs, the same as calling setUv
         * and setTemperatureData with the same image.
         */
        public void setUvt(Bitmap uvt) {
            sanityCheck();
            NativeLibrary_Particles_setUv(libraryHandle, instanceHandle, uvt);
            NativeLibrary_Particles_setTemperatureData(libraryHandle, instanceHandle, uvt);
        }

        public void setParticleMinExtent(float w, float h) {
            sanityCheck();
            NativeLibrary_Particles_setMinExtent(libraryHandle, instanceHandle, w, h);
        }

        public void enable() {
            sanityCheck();
            NativeLibrary_Particles_setEnabled(libraryHandle, instanceHandle, true);
        }

        public void disable() {
            sanityCheck();
            NativeLibrary_Particles_setEnabled(libraryHandle, instanceHandle, false);
        }

        @Deprecated
        public void enableZoomDependantVelocity(float zamin, float zamax) {
            // Enables the feature first and then sets its zoom range, both in one call.
            sanityCheck();
            NativeLibrary_Particles_enableZoomDependantVelocity(libraryHandle, instanceHandle, true);
            NativeLibrary_Particles_setZoomRangeForZoomDependantVelocity(libraryHandle, instanceHandle, zamin, zamax);
        }

        @Deprecated
        public void disableZoomDependantVelocity() {
            sanityCheck();
            NativeLibrary_Particles_enableZoomDependantVelocity(libraryHandle, instanceHandle, false);
        }

        public void enableClipping(boolean enabled) {
            sanityCheck();
            NativeLibrary_Particles_enableClipping(libraryHandle, instanceHandle, enabled);
        }

        public void setClipRegion(float minx, float miny, float maxx, float maxy) {
            sanityCheck();
            NativeLibrary_Particles_setClipRegion(libraryHandle, instanceHandle, minx, miny, maxx, maxy);
        }

        /**
         * Delegates to UV wrapping only; temperature wrapping keeps its own setting.
         */
        @Deprecated
        public void enableWrapping(boolean enabled) {
            enableUvWrapping(enabled);
        }

        public void enableUvWrapping(boolean enabled) {
            sanityCheck();
            NativeLibrary_Particles_enableUvWrapping(libraryHandle, instanceHandle, enabled);
        }

        public void enableTemperatureWrapping(boolean enabled) {
            sanityCheck();
            NativeLibrary_Particles_enableTemperatureWrapping(libraryHandle, instanceHandle, enabled);
        }

        public void enableUvDebugging(boolean enabled) {
            sanityCheck();
            NativeLibrary_Particles_enableUvDebugging(libraryHandle, instanceHandle, enabled);
        }

        public void setMaxDuration(float maxDuration) {
            sanityCheck();
            NativeLibrary_Particles_setMaxDuration(libraryHandle, instanceHandle, maxDuration);
        }

        public float getMaxDuration() {
            sanityCheck();
            return NativeLibrary_Particles_getMaxDuration(libraryHandle, instanceHandle);
        }

        public void setFadeIn(float minage, float maxage) {
            sanityCheck();
            NativeLibrary_Particles_setFadeIn(libraryHandle, instanceHandle, minage, maxage);
        }

        public void setFadeOut(float minage, float maxage) {
            sanityCheck();
            NativeLibrary_Particles_setFadeOut(libraryHandle, instanceHandle, minage, maxage);
        }

        /**
         * The count travels as a long to match the native signature; nothing on this side checks
         * its range.
         */
        public void setMaxParticleCount(long maxCount) {
            sanityCheck();
            NativeLibrary_Particles_setMaxParticleCount(libraryHandle, instanceHandle, maxCount);
        }

        public void setEmissionRate(float rate) {
            sanityCheck();
            NativeLibrary_Particles_setEmissionRate(libraryHandle, instanceHandle, rate);
        }

        public long getMaxParticleCount() {
            sanityCheck();
            return NativeLibrary_Particles_getMaxParticleCount(libraryHandle, instanceHandle);
        }

        public float getEmissionRate() {
            sanityCheck();
            return NativeLibrary_Particles_getEmissionRate(libraryHandle, instanceHandle);
        }

        public void setUvScalingFactors(float[] scales) {
            sanityCheck();
            NativeLibrary_Particles_setUvScalingFactors(libraryHandle, instanceHandle, scales);
        }

        public void setUvScalingFactorsInterpolation(InterpolationKind kind) {
            sanityCheck();
            // Sends the enum's int value to native code; getUvScalingFactorsInterpolation maps the
            // returned int back through InterpolationKind.withValue.
            NativeLibrary_Particles_setUvScalingFactorsInterpolation(libraryHandle, instanceHandle, kind.value);
        }

        public InterpolationKind getUvScalingFactorsInterpolation() {
            sanityCheck();
            int kind = NativeLibrary_Particles_getUvScalingFactorsInterpolation(libraryHandle, instanceHandle);
            return InterpolationKind.withValue(kind);
        }

    } // ParticleSystem
}
