package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Represents an OpenGL shader and allows for interfacing with its
 * attributes. <p>
 * 
 * Be sure to call {@link #destroy()} when you're done with this object.
 */
@NotThreadSafe
public abstract class Shader {
    static {
        // The native library must be loaded before any native method of this class runs.
        LibraryLoader.loadLibrary();
    }

    /**
     * -1 means not yet added to a MapGraphics; setGraphicsReferences assigns the real ref.
     */
    private int shaderRef = -1;
    /**
     * Zero means detached: never attached, destroyed, or owner destroyed.
     */
    private long graphicsHandle;

    protected native long createNative();

    /**
     * This method is called when the uniform data associated with this shader
     * is created.
     */
    protected void onUniformDataCreated(final long handle) { }

    /**
     * Compiles the shader so it may be used.
     *
     * @param vertexShaderSource The raw GLSL source for the vertex shader
     * @param fragmentShaderSource The raw GLSL source for the fragment shader
     */
    public void compile(final String vertexShaderSource,
            final String fragmentShaderSource) {
        checkNotNull(vertexShaderSource, "vertexShaderSource cannot be null");
        checkNotNull(fragmentShaderSource, "fragmentShaderSource cannot be null");
        // Argument checks run first so null sources fail with NullPointerException even on a
        // detached shader.
        checkThatShaderExists();

        compile(graphicsHandle, shaderRef, this, vertexShaderSource, fragmentShaderSource);
    }

    /**
     * Frees the shader and its resources.
     */
    public void destroy() {
        // Destroying a shader that was never added is a silent no-op.
        if (shaderRef < 0) {
            return;
        }

        // A second destroy reaches here with a zero handle and throws, because clearGraphics runs
        // after the first.
        if (graphicsHandle == 0) {
            throw new IllegalStateException("Cannot destroy shader more than once or after MapsGraphics that created it has been destroyed");
        }

        destroy(graphicsHandle, shaderRef);
        clearGraphics();
    }

    /**
     * Defines a location to bind a vertex attribute in either per-vertex or
     * per-instance streams.
     *
     * @param name This must match the attribute's name in the vertex shader.
     * @param count The number of floats comprising the attribute.
     * @param byteOffset The offset of the first element of the attribute from
     *                   the beginning of the buffer that contains it.
     */
    protected void addVertexAttribute(final String name,
                                      final int count,
                                      final long byteOffset) {
        checkNotNull(name, "name cannot be null");
        // Bad arguments are rejected before the state check, so they fail the same way whether or
        // not the shader is attached.
        if (byteOffset < 0) {
            throw new IllegalArgumentException("offset cannot be negative");
        }
        // An attribute holds 1 to 4 floats, for example 3 for a position.
        if (count < 1 || count > 4) {
            throw new IllegalArgumentException("size must be 1, 2, 3, or 4");
        }

        checkThatShaderExists();

        addVertexAttribute(graphicsHandle, shaderRef, name, count, byteOffset);
    }

    /**
     * Add a uniform attribute that will be used in the shader.
     *  @param name The uniform name. The name must be defined in the uniform struct
     *             that is passed to MapGraphics.
     * @param count The number of elements in an array, if 1 then it will not
     *              be treated as an array.
     * @param type The attribute's type.
     */
    protected void addUniformAttribute(final String name,
                                       final int count,
                                       final UniformType type) {
        checkNotNull(name, "name cannot be null");

        checkThatShaderExists();

        // The enum is passed as its numeric uniform id because the native call takes an int.
        addUniformAttribute(graphicsHandle, shaderRef, name, count, type.getUniformId());
    }

    /**
     * Binds the given texture unit to a uniform index.
     *
     * @param uniformId The unique id for the uniform.
     * @param textureUnit The texture unit (e.g. GL_TEXTURE0)
     * @param index The index of texture unit (e.g. 0 for GL_TEXTURE0)
     */
    protected void setUniformTextureIndex(final long uniformId, final int textureUnit, final int index) {
        checkThatShaderExists();

        setUniformTextureIndex(graphicsHandle, shaderRef, uniformId, textureUnit, index);
    }

    /**
     * Order matters: the unadded case is reported before the destroyed case.
     */
    private void checkThatShaderExists() {
        if (shaderRef < 0) {
            throw new IllegalStateException("Cannot use shader before it is added to a MapGraphics");
        }

        if (graphicsHandle == 0) {
            throw new IllegalStateException("Cannot use shader after it or the MapsGraphic that owns it has been destroyed");
        }
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * This method should only be called when the MapGraphics that created
     * this Shader is destroyed.
     */
    void clearGraphics() {
        this.graphicsHandle = 0;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * @return An identifying integer for the shader within the context of the
     *         native graphics engine
     */
    int getShaderRef() {
        return shaderRef;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     */
    void setGraphicsReferences(final int shaderRef, final long graphicsHandle) {
        this.shaderRef = shaderRef;
        this.graphicsHandle = graphicsHandle;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     */
    long getGraphicsHandle() {
        return graphicsHandle;
    }

    /**
     * The explicit null check is kept even for parameters declared non-null so misuse fails fast.
     */
    @SuppressFBWarnings(value = "NP", justification = "goal is to detect improper use of method")
    private void checkNotNull(@Nullable final Object value, final String msg) {
        if (value == null) {
            throw new NullPointerException(msg);
        }
    }

    /**
     * Compiles the shader.
     * @param graphicsHandle        Reference to the MapGraphics instance associated with this Shader.
     * @param shaderRef             An identifying integer for this shader within the context of its parent MapGraphics.
     * @param uniformBindings       The Shader object being compiled.
     * @param vertexShaderSource    String containing GLSL source for vertex shader.
     * @param fragmentShaderSource  String containing GLSL source for fragment shader.
     */
    @VisibleForTesting
    static native void compile(long graphicsHandle,
                               int shaderRef,
                               Shader uniformBindings,
                               String vertexShaderSource,
                               String fragmentShaderSource);


    @VisibleForTesting
    static native void destroy(long graphicsHandle, int shaderRef);

    @VisibleForTesting
    static native void addVertexAttribute(long graphicsHandle,
                                          int shaderRef,
                                          String name,
                                          int count,
                                          long byteOffset);

    @VisibleForTesting
    static native void addUniformAttribute(long graphicsHandle,
                                           int shaderRef,
                                           String name,
                                           int count,
                                           int uniformId);

    @VisibleForTesting
    static native void setUniformTextureIndex(long graphicsHandle, int shaderRef, long uniformId,
                                              int textureUnit, int index);
}
