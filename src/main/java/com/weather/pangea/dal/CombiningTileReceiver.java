package com.weather.pangea.dal;

import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link TileReceiver} that passes each batch of results through {@link TileResultCombiner}s, in
 * order, before handing it on; a layer whose products are combined (such as wind speed and direction)
 * receives through one.
 *
 * @param <UserDataT> the type of the user data handed to the download
 */
@ThreadSafe
public class CombiningTileReceiver<UserDataT> implements TileReceiver<NativeBuffer, UserDataT> {
    private final TileReceiver<NativeBuffer, ? super UserDataT> receiver;
    private final List<TileResultCombiner> combiners;

    public CombiningTileReceiver(TileReceiver<NativeBuffer, ? super UserDataT> receiver,
                                 Collection<TileResultCombiner> combiners) {
        this.receiver = Preconditions.checkNotNull(receiver, "receiver cannot be null");
        // The combiners are copied in the caller's iteration order, so changes the caller makes to
        // its collection later do not reach this receiver.
        this.combiners = new ArrayList<>(Preconditions.checkNotNull(combiners, "combiners cannot be null"));
    }

    @Override
    public void onCompletion(Collection<TileResult<NativeBuffer>> tileResults, TileRequest request, UserDataT userData) {
        Collection<TileResult<NativeBuffer>> results = tileResults;
        // Each combiner gets the previous combiner's output. With no combiners the batch is handed
        // on unchanged.
        for (TileResultCombiner combiner : combiners) {
            results = combiner.combine(results);
        }
        receiver.onCompletion(results, request, userData);
    }
}
