/*
 * Stand-in for the vendor's file cache library, which no registry serves: a small store of
 * objects, each kept as JSON in a file of its own under its key on the device's storage.
 */
package vendor.support.files.cache.core;

import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheManager {

    private static CacheManager instance;

    private final Gson gson = new Gson();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private File dir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "cache_manager");
        dir.mkdirs();
        return dir;
    }

    public synchronized void put(String key, Object value) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir(), key)), StandardCharsets.UTF_8)) {
            gson.toJson(value, out);
        }
    }

    /**
     * The object stored under the key, or null when there is none or it can't be read.
     */
    public synchronized <T> T get(String key, Class<T> type) {
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dir(), key)), StandardCharsets.UTF_8)) {
            return gson.fromJson(in, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored keys in their natural order.
     */
    public synchronized List<String> keys() {
        String[] names = dir().list();
        List<String> keys = new ArrayList<>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
        keys.sort(null);
        return keys;
    }

    public synchronized void clear() {
        for (String key : keys()) {
            new File(dir(), key).delete();
        }
    }
}
