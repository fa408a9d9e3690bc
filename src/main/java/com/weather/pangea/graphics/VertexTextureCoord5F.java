/*
 * Pairs a Coord3F position with a TexCoord2F texture coordinate as one vertex, and writes them
 * into a ByteBuffer as a single record. The record's size and byte layout come from the two parts,
 * with the position first. equals and hashCode both compare the two parts.
 */
package com.weather.pangea.graphics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A vertex object containing 3D vertex location and 2D UV texture coordinates.
 */
@Immutable
public class VertexTextureCoord5F implements VertexData {
    private final Coord3F vertices;
    private final TexCoord2F textureCoords;

    public VertexTextureCoord5F(final Coord3F vertices, final TexCoord2F textureCoords) {
        this.vertices = vertices;
        this.textureCoords = textureCoords;
    }

    /**
     * Returns four fixed vertices covering the -1..1 square, going clockwise from the top-left
     * corner. Each corner maps to the matching texture corner; for example, (-1, 1, 0) maps to (0,
     * 1). The returned list cannot be resized.
     */
    public static List<VertexTextureCoord5F> createForFullScreen() {
        return Arrays.asList(
                new VertexTextureCoord5F(new Coord3F(-1, 1, 0), new TexCoord2F(0, 1)),
                new VertexTextureCoord5F(new Coord3F(1, 1, 0), new TexCoord2F(1, 1)),
                new VertexTextureCoord5F(new Coord3F(1, -1, 0), new TexCoord2F(1, 0)),
                new VertexTextureCoord5F(new Coord3F(-1, -1, 0), new TexCoord2F(0, 0)));
    }

    public Coord3F getVertices() {
        return vertices;
    }

    public TexCoord2F getTextureCoords() {
        return textureCoords;
    }

    @Override
    public int getSize() {
        return vertices.getSize() + textureCoords.getSize();
    }

    @Override
    public void put(ByteBuffer buffer) {
        // The position goes first, so shader attribute offsets must place the texture coordinates
        // after the position floats.
        vertices.put(buffer);
        textureCoords.put(buffer);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final VertexTextureCoord5F that = (VertexTextureCoord5F) obj;

        if (!vertices.equals(that.vertices)) return false;
        return textureCoords.equals(that.textureCoords);

    }

    @Override
    public int hashCode() {
        // This uses the same two fields that equals compares, so equal vertices always get equal
        // hashes.
        int result = vertices.hashCode();
        result = 31 * result + textureCoords.hashCode();
        return result;
    }
}
