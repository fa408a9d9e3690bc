/*
 * Immutable pair of vertex and fragment shader source strings. Both are required to be non-null,
 * and equality and hashing use both texts.
 */
package com.weather.pangea.render;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public class ShaderSource {

  private final String vertexSource;
  private final String fragmentSource;

  public ShaderSource(final String vertexSource, final String fragmentSource) {
    // Both checks run before any field is assigned, so a null argument fails the constructor
    // before either field is set.
    Preconditions.checkNotNull(vertexSource, "vertexSource cannot be null");
    Preconditions.checkNotNull(fragmentSource, "fragmentSource cannot be null");
    
    this.vertexSource = vertexSource;
    this.fragmentSource = fragmentSource;
  }
  
  public String getVertexSource() {
    return vertexSource;
  }
  public String getFragmentSource() {
    return fragmentSource;
  }

  @Override
  public boolean equals(@Nullable final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ShaderSource that = (ShaderSource) o;
    // Both strings were checked as non-null in the constructor, so equals is called on them
    // directly.
    if (!vertexSource.equals(that.vertexSource)) {
      return false;
    }
    return fragmentSource.equals(that.fragmentSource);
  }

  @Override
  public int hashCode() {
    int result = vertexSource.hashCode();
    result = 31 * result + fragmentSource.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // The full text of both shaders is embedded, so the result can be long.
    return "ShaderSource{" +
        "vertexSource='" + vertexSource + '\'' +
        ", fragmentSource='" + fragmentSource + '\'' +
        '}';
  }
}
