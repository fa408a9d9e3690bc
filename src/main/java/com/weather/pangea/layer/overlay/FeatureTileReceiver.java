/*
 * Receives finished tile downloads and hands each tile's outcome to the owning DataFeatureLayer.
 * onCompletion takes each result in turn and picks a handler by its status. For completed tiles,
 * every feature gets the layer and a computed value set on the calling thread. Each handler then
 * posts a Runnable to the Handler, so the layer's callbacks run on that handler's thread and not
 * on the one that delivered the results.
 */
package com.weather.pangea.layer.overlay;

import android.os.Handler;

import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileResult;
import com.weather.pangea.model.feature.Feature;

import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class FeatureTileReceiver implements TileReceiver<Collection<Feature>, String> {

  private final DataFeatureLayer layer;
  private final FeatureComputer featureComputer;
  private final Handler handler;

  FeatureTileReceiver(
      final DataFeatureLayer layer,
      final FeatureComputer featureComputer,
      final Handler handler
  ) {
    this.layer = layer;
    this.featureComputer = featureComputer;
    this.handler = handler;
  }

  @Override
  public void onCompletion(
      final Collection<TileResult<Collection<Feature>>> tileResults,
      final TileRequest request,
      final String userData
  ) {
    // Each result is handled on its own. The posts are queued in list order, so the handler runs
    // the layer callbacks in that same order.
    for (final TileResult<Collection<Feature>> result : tileResults) {
      final TileDownloadParameters download = result.getTileDownloaded();
      switch (result.getStatus()) {
        case COMPLETE:
          this.onMapTileDataLoaded(result, download);
          break;
        case FAILED:
          this.onMapTileDataError(download);
          break;
        case NO_DATA:
          this.onMapTileDataEmpty(download);
          break;
        case UNAVAILABLE:
          this.onMapTileDataUnavailable(download);
          break;
      }
    }
  }

  private void onMapTileDataLoaded(
      final TileResult<Collection<Feature>> result,
      final TileDownloadParameters download
  ) {
    // Set the layer and computed values on the features before handing them to the layer.
    final Collection<Feature> tileData = result.getTileData();
    // Features are changed in place before the post. The computing work therefore runs on the
    // delivering thread, and the layer only ever sees features that are already computed.
    for (final Feature feature : tileData) {
      feature.setLayer(this.layer);
      feature.setComputed(this.featureComputer.compute(feature));
    }

    // The Runnable keeps the same tileData collection and download parameters, and reads them
    // later when the handler runs it.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        FeatureTileReceiver.this.layer.onMapTileDataLoaded(tileData,
            download.getTileRequestTime(), download.getTile());
      }
    });
  }

  private void onMapTileDataError(final TileDownloadParameters download) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // A failed download reaches the layer as an error, kept apart from the empty and
        // unavailable outcomes below.
        FeatureTileReceiver.this.layer.onMapTileDataError(download.getTileRequestTime(),
            download.getTile());
      }
    });
  }

  private void onMapTileDataEmpty(final TileDownloadParameters download) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        FeatureTileReceiver.this.layer.onMapTileDataEmpty(download.getTileRequestTime(),
            download.getTile());
      }
    });
  }

  private void onMapTileDataUnavailable(final TileDownloadParameters download) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        FeatureTileReceiver.this.layer.onMapTileDataUnavailable(download.getTileRequestTime(),
            download.getTile());
      }
    });
  }
}
