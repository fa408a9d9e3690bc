package com.weather.pangea.dal;

import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A {@link DataProvider} that fetches product info and tiles over HTTP, from the URLs of a
 * {@link UrlBuilder}. Product info is parsed by a {@link ProductInfoParser} and kept, since the tiles of
 * a request are worked out from the latest info of its products. Tile downloads are queued in a
 * {@link BlockingDownloadQueue} (a new request of a layer replaces the layer's queued downloads) and
 * carried out by a few worker threads; the products of one tile at one time are downloaded together
 * and handed to the receiver as one batch, so a {@link CombiningTileReceiver} can combine them.
 * Subclasses turn a tile's response body into tile data.
 *
 * @param <TileDataT> the type of the tile data
 */
@ThreadSafe
public abstract class AbstractHttpDataProvider<TileDataT> implements DataProvider<TileDataT> {
    private static final String TAG = "HttpDataProvider";
    /**
     * At most four tile batches download at the same time.
     */
    private static final int WORKER_COUNT = 4;
    private static final int HTTP_NOT_FOUND = 404;

    private final UrlBuilder urlBuilder;
    private final ProductInfoParser parser;
    private final OkHttpClient client;
    /**
     * Concurrent because HTTP callback threads write the infos while downloadTiles reads them.
     */
    private final Map<ProductIdentifier, ProductInfo> productInfos = new ConcurrentHashMap<>();
    private final BlockingDownloadQueue queue = new BlockingDownloadQueue();
    private final AtomicBoolean workersStarted = new AtomicBoolean();
    private final TileDownloader<TileDataT> httpDownloader = new HttpTileDownloader();

    protected AbstractHttpDataProvider(UrlBuilder urlBuilder, ProductInfoParser parser, OkHttpClient client) {
        this.urlBuilder = Preconditions.checkNotNull(urlBuilder, "urlBuilder cannot be null");
        this.parser = Preconditions.checkNotNull(parser, "parser cannot be null");
        this.client = Preconditions.checkNotNull(client, "client cannot be null");
    }

    /**
     * Fetches the product info URL, parses the answer and, on success, keeps the infos for the tile
     * downloads. The callback is called on an HTTP thread: with the infos, or with the error when the
     * request fails, the server answers with an error or the answer cannot be parsed.
     */
    @Override
    public <UserDataT> void refreshProductInfo(Collection<ProductIdentifier> products,
                                               final FetchCallback<Map<ProductIdentifier, ProductInfo>, ? super UserDataT> callback,
                                               final UserDataT userData) {
        Preconditions.checkNotNull(callback, "callback cannot be null");
        // Holds the requested products with null metadata and is handed to the parser with the
        // body.
        final Map<ProductIdentifier, ProductMetaData> wanted = new HashMap<>();
        for (ProductIdentifier product : products) {
            wanted.put(product, null);
        }
        Request request = new Request.Builder().url(urlBuilder.buildProductInfoUrl(products, false)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread, and the infos are left as they were.
                callback.onError(e, userData);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Map<ProductIdentifier, ProductInfo> infos;
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer becomes an IOException, so it reaches onError the same way
                    // a network failure does. The body is closed by the try in every case.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("Product info request failed with HTTP " + response.code());
                    }
                    infos = parser.parse(body.string(), wanted);
                } catch (IOException | ValidationException e) {
                    callback.onError(e, userData);
                    return;
                }
                // The infos are stored only after a successful parse and before the callback, so
                // tiles requested from the callback use them. A newer info replaces the older one
                // for the same product.
                productInfos.putAll(infos);
                callback.onCompletion(infos, userData);
            }
        });
    }

    /**
     * Queues the calculator's downloads for the request (ok tiles before target tiles, visible before
     * offscreen, at equal weight) and returns; the results reach the receiver from the worker threads,
     * one batch per tile and time. Only products whose info has been fetched are downloaded.
     */
    @Override
    public <UserDataT> void downloadTiles(TileRequest request,
                                          TileReceiver<TileDataT, ? super UserDataT> receiver,
                                          TileRequestFilterer<? super UserDataT> filterer,
                                          TileDownloadCalculator calculator,
                                          UserDataT userData) {
        Preconditions.checkNotNull(receiver, "receiver cannot be null");
        // A snapshot, so all four lists are computed from one set of infos even while a refresh is
        // writing.
        Map<ProductIdentifier, ProductInfo> infos = new HashMap<>(productInfos);
        List<Collection<TileDownloadParameters>> lists = new ArrayList<>(4);
        lists.add(calculator.getOkVisibleDownloads(request, infos));
        lists.add(calculator.getTargetVisibleDownloads(request, infos));
        lists.add(calculator.getOkOffscreenDownloads(request, infos));
        lists.add(calculator.getTargetOffscreenDownloads(request, infos));

        // Insertion order keeps the priority of the four lists: a tile and time is placed where it
        // first appears, and later lists only add products to that batch.
        Map<TileTimeKey, Collection<TileDownloadParameters>> batches = new LinkedHashMap<>();
        for (Collection<TileDownloadParameters> downloads : lists) {
            for (TileDownloadParameters parameters : downloads) {
                TileTimeKey key = new TileTimeKey(parameters.getTile(), parameters.getTileRequestTime());
                Collection<TileDownloadParameters> batch = batches.get(key);
                if (batch == null) {
                    // A set, so a download that appears in two lists is fetched once.
                    batch = new LinkedHashSet<>();
                    batches.put(key, batch);
                }
                batch.add(parameters);
            }
        }

        // The filter wraps the HTTP downloader, so it is asked when the download runs on a worker,
        // not when it is queued.
        TileDownloader<TileDataT> downloader = new RequestFilteredTileDownloader<>(filterer, userData, httpDownloader);
        List<DownloadJob> jobs = new ArrayList<>(batches.size());
        for (Collection<TileDownloadParameters> batch : batches.values()) {
            jobs.add(new TileBatchJob<>(request, batch, downloader, receiver, userData));
        }
        queue.addAll(request.getId(), jobs);
        // Workers are started on the first download request, not in the constructor.
        startWorkers();
    }

    /**
     * Turns the body of a tile's answer into tile data.
     *
     * @param parameters the tile downloaded
     * @param body the body, never empty
     * @return the data, or null when the tile holds none
     * @throws IOException when the body is not data of the expected kind
     */
    @CheckForNull
    protected abstract TileDataT createTileData(TileDownloadParameters parameters, byte[] body) throws IOException;

    private void startWorkers() {
        // compareAndSet lets only one caller start workers, even when calls overlap.
        if (!workersStarted.compareAndSet(false, true)) {
            return;
        }
        for (int i = 0; i < WORKER_COUNT; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "pangea-download-" + i);
            // Daemon threads do not keep the process alive. They otherwise run for the provider's
            // whole life.
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void work() {
        while (true) {
            DownloadJob job;
            try {
                job = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends this worker, and no replacement is started.
                return;
            }
            try {
                job.run();
            } catch (RuntimeException e) {
                // A job's runtime exception is logged and the worker goes on to the next job, so
                // the thread survives. That batch's receiver is not called.
                LogUtil.e(TAG, "Tile download job failed", e);
            }
        }
    }

    /**
     * Downloads the products of one tile at one time and hands their results to the receiver.
     */
    private final class TileBatchJob<UserDataT> extends DownloadJob {
        private final TileRequest request;
        private final Collection<TileDownloadParameters> batch;
        private final TileDownloader<TileDataT> downloader;
        private final TileReceiver<TileDataT, ? super UserDataT> receiver;
        private final UserDataT userData;

        TileBatchJob(TileRequest request, Collection<TileDownloadParameters> batch, TileDownloader<TileDataT> downloader,
                     TileReceiver<TileDataT, ? super UserDataT> receiver, UserDataT userData) {
            // The batch takes the smallest weight among its downloads. Every batch holds at least
            // one download, so Integer.MAX_VALUE is never kept.
            super(request.getId(), minimumWeight(batch));
            this.request = request;
            this.batch = batch;
            this.downloader = downloader;
            this.receiver = receiver;
            this.userData = userData;
        }

        @Override
        void run() {
            // The downloads run one after another on this worker. The receiver gets every result
            // at once, failed ones included, in batch order.
            List<TileResult<TileDataT>> results = new ArrayList<>(batch.size());
            for (TileDownloadParameters parameters : batch) {
                results.add(downloader.download(parameters, userData));
            }
            receiver.onCompletion(results, request, userData);
        }
    }

    private static int minimumWeight(Collection<TileDownloadParameters> batch) {
        int weight = Integer.MAX_VALUE;
        for (TileDownloadParameters parameters : batch) {
            weight = Math.min(weight, parameters.getWeight());
        }
        return weight;
    }

    /**
     * Fetches one tile from the product's templated data URL: NO_DATA when the server has no tile
     * (404) or sends an empty body, FAILED on any other error.
     */
    private final class HttpTileDownloader implements TileDownloader<TileDataT> {
        @Override
        public TileResult<TileDataT> download(TileDownloadParameters parameters, Object userData) {
            String url = urlBuilder.buildTemplatedDataUrl(parameters.getProductInfo())
                .setTile(parameters.getTile())
                .setRequestTime(parameters.getProductDownloadUnit().getRequestTime())
                .build();
            // try-with-resources closes the response on every return and exception.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                // Checked before isSuccessful, so a missing tile is NO_DATA, not FAILED.
                if (response.code() == HTTP_NOT_FOUND) {
                    return new TileResult<>(parameters, TileResult.Status.NO_DATA, null);
                }
                if (!response.isSuccessful() || body == null) {
                    LogUtil.w(TAG, "Tile %s failed with HTTP %d", url, response.code());
                    return new TileResult<>(parameters, TileResult.Status.FAILED, null);
                }
                byte[] bytes = body.bytes();
                // An empty body never reaches createTileData, and a null from it also counts as
                // NO_DATA.
                TileDataT data = bytes.length == 0 ? null : createTileData(parameters, bytes);
                return new TileResult<>(parameters, data == null ? TileResult.Status.NO_DATA : TileResult.Status.COMPLETE,
                    data);
            } catch (IOException | RuntimeException e) {
                // A runtime exception from createTileData also becomes FAILED for this tile alone,
                // so the rest of the batch still downloads.
                LogUtil.w(TAG, "Tile %s failed: %s", url, e);
                return new TileResult<>(parameters, TileResult.Status.FAILED, null);
            }
        }
    }
}
