package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * loads bitmaps referenced in the list and stores them in a temporary cache from the specified
 * bundle file, in order to provide the quick access to the batch processed bitmap data
 */
public class ImageCacheLoader {

    private final BitmapLruCache cache;
    private final int maxSize;

    /**
     * creates a new instance of ImageCacheLoader, which will store loaded images in a cache
     * of the specified size
     * @param cacheSize number of entries to store in the cache
     * @param reqWidth required image width
     * @param reqHeight required image height
     * @param quality quality flag; true - prefer better image quality, false - prefer speed over
     *                quality (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)}
     * @param dither color conversion dithering flag (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)}
     */
    public ImageCacheLoader(ResourceProvider source, int cacheSize, int reqWidth, int reqHeight,
                            boolean quality, boolean dither){
        // preload caps a batch to this size, so one batch never exceeds the cache capacity.
        maxSize = cacheSize;
        cache = new BitmapLruCache(source, cacheSize, reqWidth, reqHeight, quality, dither);
    }

    /**
     * creates a new instance of ImageCacheLoader, which will store loaded images in a cache of
     * 5 entries (default cache size)
     *
     * @param reqWidth required image width
     * @param reqHeight required image height
     * @param quality quality flag; true - prefer better image quality, false - prefer speed over
     *                quality (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)}
     * @param dither color conversion dithering flag (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)}
     */
    public ImageCacheLoader(ResourceProvider source, int reqWidth, int reqHeight,
                            boolean quality, boolean dither){
        this(source, 5, reqWidth, reqHeight, quality, dither);
    }

    /**
     * returns the requested image from the cache if it has already been loaded
     * @param imageId image ID
     * @return found Bitmap or null in case the image is not loaded
     */
    private Bitmap fetchBitmap(int imageId) {
        // isLoaded is checked first because LruCache.get on a miss calls create(), which would
        // decode on the calling thread.
        return (cache.isLoaded(imageId)) ? cache.getBitmap(imageId) :  null;
    }

    public void clear() {
    }

    /**
     * cache loading task class loading the bitmaps into the memory cache
     */
    static class CacheTask extends BackgroundTask {
        final CacheListener listener;

        public CacheTask(CacheListener listener){
            this.listener = listener;
        }

        /**
         * the background image loader task loads and caches all images defined in the cache request
         * @param requests imageIds requests
         * @return list of imageIds updated in the cache
         */
        public List<Integer> loadBitmaps(CacheRequest... requests){
            // Only the first request is processed. Any others passed to the task are ignored.
            CacheRequest request = requests[0];
            // This locks the shared cache so a batch is not interleaved with other code
            // synchronizing on the same cache.
            synchronized (request.cache){
                int done = 0;
                for(Integer bitmapId: request.imageIds){
                    // On a miss this calls create() and decodeEntry, so decoding happens here on
                    // the background thread.
                    Bitmap bitmap = request.cache.getBitmap(bitmapId);
                    // The percentage multiplies before dividing, by the count of IDs done so far.
                    // With 3 IDs it reports 33, 66 and 100, and a duplicate ID counts again.
                    publishProgress(new Pair[]{new Pair<>(
                        ++done * 100 / request.imageIds.size(),
                        new Pair<>(bitmapId, bitmap))}
                    );
                }
            }
            return request.imageIds;
        }

        @Override
        public void handleError(Exception e) {
            super.handleError(e);
            if (listener != null){
                listener.onException(e);
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void onResult(Object result) {
            notifyLoaded((List<Integer>) result);
        }

        /**
         * An exception thrown by onBatchLoaded is routed through handleError and reaches the
         * listener's onException.
         */
        public void notifyLoaded(List<Integer> result) {
            super.onResult(result);
            if (listener != null){
                try{
                    listener.onBatchLoaded(result);
                } catch(Exception e){
                    handleError(e);
                }
            }
        }

        @SafeVarargs
        public final void reportProgress(Pair<Integer, Pair<Integer, Bitmap>>... values) {
            if (listener != null){
                // Only the first value is reported, which matches loadBitmaps publishing one pair
                // per call.
                listener.onProgress(values[0].first);
                listener.onBitmapReady(values[0].second.first, values[0].second.second);
            }
            super.dispatchProgress(values);
        }

        @Override
        public void dispatchProgress(Object[] values) {
            reportProgress((Pair<Integer, Pair<Integer, Bitmap>>[]) values);
        }

        /**
         * launches background processing for the loadBitmaps(CacheRequest...) method
         * @param requests cache requests
         * @return result of the loadBitmaps(CacheRequest...) method
         */
        @Override
        public Object doInBackground(Object[] requests) {
            return loadBitmaps((CacheRequest[]) requests);
        }
    }

    /**
     * request to cache indexes
     */
    static class CacheRequest {
        final BitmapLruCache cache;
        final List<Integer> imageIds;
        CacheRequest(BitmapLruCache cache, List<Integer> imageIds){
            this.cache = cache;
            this.imageIds = imageIds;
        }
    }


    /**
     * listener interface for the cache loading tasks
     */
    public interface CacheListener {

        /**
         * method to be called each time a single bitmap is loaded and put in the cache
         * @param percent operation progress in percent
         */
        void onProgress(int percent);

        /**
         * method to be called each time a single bitmap is loaded and put in the cache
         * @param loadId loadId
         * @param bitmap Bitmap
         */
        void onBitmapReady(int loadId, Bitmap bitmap);

        /**
         * method to be called after the task is finished
         * @param cacheIndexes cache indexes request that confirmed the process finished
         */
        void onBatchLoaded(List<Integer> cacheIndexes);

        /**
         * method to be called in case of an exception occurring during the process
         * @param e Exception that occurred
         */
        void onException(Exception e);
    }

    /**
     * BitmapLruCache Cache decoding the bitmap data if necessary and returning single
     * Bitmap entities associated with the given index key from the source index.
     * if there is no single requested Bitmap present in the cache of the LruCache object, it
     * is loaded and put in the cache.
     */
    public static class BitmapLruCache extends LruCache {

        final ResourceProvider source;
        private final int reqWidth, reqHeight;
        private final boolean preferQuality, dither;
        private SparseIntArray sourceIndex = new SparseIntArray();
        private final SparseIntArray loadedFlags = new SparseIntArray();

        /**
         * creates a new instance of BitmapLruCache
         * @param maxSize maximum cache size
         * @param reqWidth image requested width
         * @param reqHeight image requested height
         * @param quality image quality preference flag (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)})
         * @param dither image color space conversion dithering flag (see {@link BitmapDecoder#decode(InputStream, int, int, boolean, ImageConversionListener, boolean)})
         */
        public BitmapLruCache(ResourceProvider source, int maxSize, int reqWidth, int reqHeight,
                              boolean quality, boolean dither){
            super(maxSize);
            this.source = source;
            // This check runs after super(maxSize), so a maxSize of zero or less has already been
            // rejected by LruCache.
            if (reqWidth <=0 || reqHeight <= 0){
                throw new IllegalArgumentException();
            }
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.preferQuality = quality;
            this.dither = dither;
        }

        /**
         * removes the Bitmap associated with the given key from cache if it is missing or was
         * recycled. returns null if there is no image at the specified index.
         * @param imageId image index
         * @return Bitmap associated with the given imageKey
         */
        public Bitmap getBitmap(int imageId){
            // get() may decode through create(). A recycled bitmap is removed so that callers
            // never receive one.
            Bitmap b = (Bitmap) get(imageId);
            if (b == null || b.isRecycled()){
                // remove() fires entryRemoved, which also clears the loaded flag for this key.
                remove(imageId);
                b = null;
            }
            return b;
        }

        /**
         * bitmap decoder for the cache create method
         * @param imageId ID of image to be loaded
         * @return Bitmap object
         */
        protected Bitmap decodeEntry(Integer imageId) {
            Bitmap bitmap;
            // Only keys bound in sourceIndex are decoded. Any other key falls back to
            // LruCache.create, which returns null, so nothing is cached for it.
            if (sourceIndex.indexOfKey(imageId) >= 0){
                bitmap = null;
                try {
                    // sourceIndex maps a cache key to the provider's entry ID.
                    InputStream inputStream = source.openEntry(sourceIndex.get(imageId));
                    if (inputStream != null){
                        // The stream is closed also when decoding throws.
                        try {
                            bitmap = BitmapDecoder.decode(inputStream, reqWidth, reqHeight, preferQuality,
                                null, dither);
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        // When the provider has no such entry, a 10x10 white placeholder is cached
                        // instead, so the key still resolves to a bitmap.
                        bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                        new Canvas(bitmap).drawRGB(255, 255, 255);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The key is marked as loaded only when a bound key gave a bitmap; a failed decode
                // leaves it unloaded, so that a later batch tries it again. The flags are read and
                // written under their own lock, since batches decode on a background thread.
                if (bitmap != null) {
                    synchronized (loadedFlags) {
                        loadedFlags.put(imageId, 1);
                    }
                }
            } else {
                bitmap = (Bitmap) super.create(imageId);
            }
            return bitmap;
        }

        /**
         * returns a reference to the SparseIntArray holding the references to the source entries
         * @return sourceIndex reference
         */
        public SparseIntArray getSourceIndex() {
            return sourceIndex;
        }

        /**
         * sets the sourceIndex SparseIntArray passed as reference and clears up the
         * cache entries
         * @param index SparseIntArray to set as the reference for the resource entries
         */
        public void setSourceIndex(SparseIntArray index){
            // evictAll fires entryRemoved for every entry, which clears the loaded flags together
            // with the bitmaps.
            evictAll();
            // The new index is installed whatever the current one is, so a real index set after a
            // null one is used again.
            sourceIndex = index;
        }

        /**
         * called each time an image is removed from the cache
         * @param evicted trigger flag
         * @param key key of evicted entry
         * @param oldValue old value
         * @param newValue new value
         */
        protected void onEntryEvicted(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            synchronized (loadedFlags) {
                loadedFlags.delete(key);
            }
        }

        /**
         * checks if the image with the given ID has been loaded into the cache
         * @param imageId image ID
         * @return true if the image is loaded, false otherwise
         */
        public boolean isLoaded(int imageId){
            // SparseIntArray.get returns 0 for missing keys, so unknown IDs read as not loaded.
            synchronized (loadedFlags) {
                return loadedFlags.get(imageId) == 1;
            }
        }

        @Override
        protected Object create(Object key) {
            return decodeEntry((Integer) key);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            onEntryEvicted(evicted, (Integer) key, (Bitmap) oldValue, (Bitmap) newValue);
        }
    }

    /**
     * processes the image cache load for the set of image resources defined in the
     * <code>imageIds</code> list array and sends callbacks to the <code>listener</code>
     * object
     * @param listener cache listener instance
     * @param imageIds list of image identifiers to be put into the cache
     * @return number of entries to be loaded
     */
    public int preload(CacheListener listener, List<Integer> imageIds){
        // The list is copied so that removals below never alter the caller's list.
        List<Integer> ids = new ArrayList<>(imageIds);
        int size = ids.size();
        if (size > maxSize) {
            Log.w("WImageProvider", "cacheImageFilesAsync >> the imageIDs.size() exceeds the " +
                "maximum size of the cache, processing only the first " + Integer.toString(maxSize) +
                " elements");
            size = maxSize;
        }
        SparseIntArray keys = cache.getSourceIndex();
        int i = 0;
        while (i < size){
            int id = ids.get(i);
            // IDs must be cache keys bound by setSourceIds. An unbound ID throws, after earlier
            // IDs may already have received onBitmapReady.
            int key = keys.indexOfKey(id);
            if (key < 0){
                throw new IllegalArgumentException("no image with specified ID found : " + Integer.toString(id));
            }
            Bitmap bitmap = fetchBitmap(id);
            // Bitmaps already cached are delivered synchronously and dropped from the batch. i is
            // not advanced, because the removal shifts the next ID into position i.
            if (bitmap != null){
                listener.onBitmapReady(id, bitmap);
                ids.remove(i);
                size--;
            } else {
                i++;
            }
        }
        if (size > 0){
            // Only the first size IDs are queued. subList is a view of the local copy.
            new CacheTask(listener).execute(new CacheRequest[]{new CacheRequest(cache, ids.subList(0, size))});
        }
        // This is the number of bitmaps queued for background loading, or 0 when all were already
        // cached.
        return size;
    }

    /**
     * binds the given source entry IDs to consecutive cache keys and resets the cache
     * @param sourceIds source entry IDs, or null to pass a null index to the cache
     * @return cache keys assigned to the entries, or null if no IDs were given
     */
    public List<Integer> setSourceIds(List<Integer> sourceIds){
        // Keys are consecutive from 0. For example, source IDs [42, 7, 19] give keys [0, 1, 2] and
        // the index 0→42, 1→7, 2→19.
        List<Integer> keys = null;
        if (sourceIds == null){
            cache.setSourceIndex(null);
        } else {
            keys = new ArrayList<>(sourceIds.size());
            SparseIntArray index = new SparseIntArray(sourceIds.size());
            for (int i = 0; i < sourceIds.size(); i++){
                keys.add(i);
                // append is used because keys are added in ascending order.
                index.append(i, sourceIds.get(i));
            }
            cache.setSourceIndex(index);
        }
        return keys;
    }
}
