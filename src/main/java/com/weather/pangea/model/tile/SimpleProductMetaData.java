/*
 * Immutable record of a tile product's serving settings: a data URL, optional coverage and details
 * URLs, a refresh interval, backward and forward validity spans, level-of-detail limits, a pyramid
 * list, tile size and coverage bounds. A ProductMetaDataBuilder supplies every value through the
 * package-private constructor, and the getters return those values unchanged. equals, hashCode and
 * toString each cover all twelve fields, and treat the two optional URLs as possibly null.
 */
package com.weather.pangea.model.tile;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.util.ObjectUtils;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public class SimpleProductMetaData implements ProductMetaData {
  private final String dataUrl;
  /**
   * May be null. equals and hashCode treat null as a value of its own, so two instances with null
   * coverage URLs can still be equal.
   */
  @Nullable
  private final String coverageUrl;
  @Nullable
  private final String detailsUrl;
  private final long refreshTimeMs;
  private final long validBackward;
  private final long validForward;
  private final int minimumLevelOfDetail;
  private final int maximumLevelOfDetail;
  private final List<Integer> pyramid;
  private final int tileWidth;
  private final int tileHeight;
  private final LatLngBounds coverageBounds;


  /**
   * Package-private, so instances are created only from a builder inside this package. Each value
   * is read once, and no list is copied here.
   */
  SimpleProductMetaData(final ProductMetaDataBuilder builder) {
    dataUrl = builder.getDataUrl();
    coverageUrl = builder.getCoverageUrl();
    detailsUrl = builder.getDetailsUrl();
    refreshTimeMs = builder.getRefreshTimeMs();
    validBackward = builder.getValidBackward();
    validForward = builder.getValidForward();
    minimumLevelOfDetail = builder.getMinimumLevelOfDetail();
    maximumLevelOfDetail = builder.getMaximumLevelOfDetail();
    pyramid = builder.getPyramid();
    tileWidth = builder.getTileWidth();
    tileHeight = builder.getTileHeight();
    coverageBounds = builder.getCoverageBounds();
  }

  @Override
  public String getDataUrl() {
    return dataUrl;
  }

  @CheckForNull
  @Override
  public String getCoverageUrl() {
    return coverageUrl;
  }

  @CheckForNull
  @Override
  public String getDetailsUrl() {
    return detailsUrl;
  }

  @Override
  public LatLngBounds getCoverageBounds() {
    return coverageBounds;
  }

  @Override
  public long getRefreshTimeMs() {
    return refreshTimeMs;
  }

  @Override
  public long getValidBackward() {
    return validBackward;
  }

  @Override
  public long getValidForward() {
    return validForward;
  }

  @Override
  public int getMinimumLevelOfDetail() {
    return minimumLevelOfDetail;
  }

  @Override
  public int getMaximumLevelOfDetail() {
    return maximumLevelOfDetail;
  }

  @Override
  public List<Integer> getPyramid() {
    return pyramid;
  }

  @Override
  public int getTileWidth() {
    return tileWidth;
  }

  @Override
  public int getTileHeight() {
    return tileHeight;
  }

  @Override
  public boolean equals(@Nullable final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final SimpleProductMetaData data = (SimpleProductMetaData) o;

    // Primitive fields are compared first, so most unequal objects are rejected before any object
    // equals call runs.
    if (refreshTimeMs != data.refreshTimeMs) {
      return false;
    }
    if (validBackward != data.validBackward) {
      return false;
    }
    if (validForward != data.validForward) {
      return false;
    }
    if (minimumLevelOfDetail != data.minimumLevelOfDetail) {
      return false;
    }
    if (maximumLevelOfDetail != data.maximumLevelOfDetail) {
      return false;
    }
    if (tileWidth != data.tileWidth) {
      return false;
    }
    if (tileHeight != data.tileHeight) {
      return false;
    }
    // dataUrl and coverageBounds are dereferenced directly, so equals expects both to be non-null.
    if (!dataUrl.equals(data.dataUrl)) {
      return false;
    }
    if (!coverageBounds.equals(data.coverageBounds)) {
      return false;
    }
    // The nullable URLs go through ObjectUtils.equalsWithNull, because calling equals on a null
    // field would throw NullPointerException.
    if (!ObjectUtils.equalsWithNull(coverageUrl, data.coverageUrl)) {
      return false;
    }
    if (!pyramid.equals(data.pyramid)) {
      return false;
    }
    return ObjectUtils.equalsWithNull(detailsUrl, data.detailsUrl);
  }

  @Override
  public int hashCode() {
    // Fields are combined with the usual multiplier of 31. A null URL adds 0, which matches equals
    // treating two nulls as equal.
    int result = dataUrl.hashCode();
    result = 31 * result + (coverageUrl != null ? coverageUrl.hashCode() : 0);
    result = 31 * result + (detailsUrl != null ? detailsUrl.hashCode() : 0);
    // Each long is narrowed the same way Long.hashCode does it: the high 32 bits are folded into
    // the low 32. For example, refreshTimeMs = 2^32 + 5 gives (2^32 + 5) ^ 1, whose low int is 4.
    result = 31 * result + (int) (refreshTimeMs ^ (refreshTimeMs >>> 32));
    result = 31 * result + (int) (validBackward ^ (validBackward >>> 32));
    result = 31 * result + (int) (validForward ^ (validForward >>> 32));
    result = 31 * result + minimumLevelOfDetail;
    result = 31 * result + maximumLevelOfDetail;
    result = 31 * result + pyramid.hashCode();
    result = 31 * result + tileWidth;
    result = 31 * result + tileHeight;
    result = 31 * result + coverageBounds.hashCode();

    return result;
  }

  @Override
  public String toString() {
    // URL values are wrapped in single quotes, and a null URL prints as 'null'.
    return "SimpleProductMetaData{" +
        "dataUrl='" + dataUrl + '\'' +
        ", coverageUrl='" + coverageUrl + '\'' +
        ", detailsUrl='" + detailsUrl + '\'' +
        ", refreshTimeMs=" + refreshTimeMs +
        ", validBackward=" + validBackward +
        ", validForward=" + validForward +
        ", minimumLevelOfDetail=" + minimumLevelOfDetail +
        ", maximumLevelOfDetail=" + maximumLevelOfDetail +
        ", pyramid=" + pyramid +
        ", tileWidth=" + tileWidth +
        ", tileHeight=" + tileHeight +
        ", coverageBounds=" + coverageBounds + '}';
  }
}
