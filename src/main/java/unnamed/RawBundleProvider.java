package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Pair;
import android.util.SparseArray;

import com.norvotix.chinese.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * implementation of ResourceProvider referencing a bundled file from the raw resources
 */
public class RawBundleProvider extends ResourceProvider{

    /**
     * The context is kept for the provider's lifetime and is used again on every openEntry and
     * openDescriptor call.
     */
    private final Context context;
    int resId;
    private SparseArray<Pair<String, Pair<Integer, Integer>>> index = null;

    /**
     * creates a new instance of RawBundleProvider for the given bundle key
     * @param name bundle key
     * @param context application context
     */
    private RawBundleProvider(Context context, String name) throws IOException {
        this.context = context;
        resId = resolveResId(name);
        // The field starts as null, so every new instance builds and loads its own index.
        if (index == null) {
            index = new SparseArray<>();
            loadIndex();
        }
    }

    /**
     * loads the index containing information about entries stored in this bundle file
     * @return number of bundled resources
     * @throws IOException the error occurring during an attempt to access the raw resources
     */
    private int loadIndex() throws IOException {
        int preloaded = 0;
        // The stream is closed in the finally block, even when reading the index throws.
        InputStream is = context.getResources().openRawResource(resId);
        List<Pair<Integer, Integer>> list;
        try {
            list = readIndex(is, 3);
        } finally {
            is.close();
        }
        if (list != null){
            for (int i=0; i<list.size(); i++){
                Pair<Integer, Integer> item = list.get(i);
                long length;
                // An entry's length is the gap to the next entry's offset, so entries must be
                // listed in ascending offset order. The last entry runs to the end of the raw
                // file. For example, offsets 0, 120 and 300 in a 500-byte file give lengths 120,
                // 180 and 200.
                if (i < (list.size()-1)){
                    length = list.get(i+1).second - item.second;
                } else {
                    AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resId);
                    length = descriptor.getLength() - item.second;
                    descriptor.close();
                }
                // This maps an entry ID to (resource ID as a string, (offset, length)). A repeated
                // entry ID replaces the earlier mapping.
                index.put(item.first, new Pair<>(
                    Integer.toString(resId), new Pair<>(item.second, (int) length))
                );
            }
            preloaded += list.size();
        }
        return preloaded;
    }

    /**
     * resolves the raw resource ID of the bundled archive with the given key
     * @param key archive key
     * @return raw resource ID, or 0 if the key is unknown
     */
    private static int resolveResId(String key){
        // Unknown keys yield 0, and opening raw resource 0 in loadIndex then throws
        // Resources.NotFoundException.
        int res = 0;
        if (key.equals(AssetKeys.SOUNDS)){
            res = R.raw.sounds;
        } else if (key.equals(AssetKeys.IMAGES)){
            res = R.raw.images;
        }
        return res;
    }

    /**
     * checks if the data to be loaded are in the current ResourceProvider source
     * @param srcId source ID
     * @return true if the data are in the source file, false otherwise
     */
    @Override
    public boolean contains(int srcId){
        return (index.get(srcId) != null);
    }

    /**
     * opens an entry in the bundled raw resource file
     * @param srcId source ID
     * @return InputStream limited to the entry, or null if there is no such entry
     * @throws IOException the error occurring during an attempt to access the raw resources
     */
    @Override
    public InputStream openEntry(int srcId) throws IOException {
        Pair<String, Pair<Integer, Integer>> entry = index.get(srcId);
        LimitedInputStream stream = null;
        if (entry != null){
            InputStream is = context.getResources().openRawResource(resId);
            // Entry offsets are relative to the start of the raw file, so the stream is positioned
            // by skipping. The caller owns the returned stream and must close it.
            is.skip(entry.second.first);
            stream = new LimitedInputStream(is, entry.second.second);
        }
        return stream;
    }

    /**
     * static data source implementation for a source stored in a bundled multi-entry file
     */
    static class FileDescriptorSource extends DataSource{

        private final AssetFileDescriptor descriptor;

        public FileDescriptorSource(AssetFileDescriptor descriptor, int offset, int size) {
            // The descriptor's own file descriptor is shared. Ownership stays with this source,
            // and close() releases it.
            super(descriptor.getFileDescriptor(), offset, size);
            this.descriptor = descriptor;
        }

        @Override
        public void close() throws IOException {
            descriptor.close();
        }
    }


    /**
     * opens a data source descriptor for the specified entry in the resources archive file
     * @param srcId entry ID
     * @return DataSource containing the Asset File Descriptor obtained for the resource file
     * @throws IOException the error occurring during an attempt to access the raw resources
     */
    @Override
    public DataSource openDescriptor(int srcId) throws IOException {
        Pair<String, Pair<Integer, Integer>> entry = index.get(srcId);
        DataSource src = null;
        if (entry != null){
            AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resId);
            // The descriptor's start offset locates the raw file inside the package file. Adding
            // it makes the offset absolute, which matches the package path set below. For example,
            // start offset 4096 plus entry offset 120 gives 4216.
            long offset = descriptor.getStartOffset() + entry.second.first;
            long size = entry.second.second;
            // The source now owns the descriptor, so it is closed only through the source.
            src = new FileDescriptorSource(descriptor, (int) offset, (int) size);
            src.setPath(context.getPackageResourcePath());
        }
        return src;
    }

    public static final class Factory extends ProviderFactory {

        /**
         * creates a new instance of ProviderFactory
         * @param resId resource ID
         */
        public Factory(int resId) {
            super(null, null, resId);
        }

        /**
         * returns a new instance of ResourceProvider with the specified arguments
         * @param context application context
         * @param key entry key
         * @return a new instance of RawBundleProvider
         * @throws IOException the error occurring during an attempt to access the bundled resource file
         */
        @Override
        public ResourceProvider create(Context context, String key)
                throws IOException {
            return new RawBundleProvider(context, key);
        }
    }
}
