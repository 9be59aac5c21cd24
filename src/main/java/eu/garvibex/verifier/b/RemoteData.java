/*
 * Fetches the JSON at a URL on the first call to get, parses it with Gson into the type argument
 * that a subclass gives, and keeps the result for all later calls. A failed connection, a body of
 * the wrong shape or a null result uses the fallback's value instead, which is then kept the same
 * way.
 */
package eu.garvibex.verifier.b;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

// Remote data: the JSON at a URL, read once into the subclass's type argument, or the fallback's value
public class RemoteData<T> {
    private static final Gson gson = new Gson();

    private final String url;
    private final Supplier<T> fallback;
    private final Type type;

    private T data;

    protected RemoteData(String url, Supplier<T> fallback) {
        this.url = url;
        this.fallback = fallback;
        // The type comes from the subclass's declaration, as in Ids extends
        // RemoteData<Set<String>>. A subclass that names no type argument makes this cast fail.
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public synchronized T get() {
        if (data == null) {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    data = gson.fromJson(reader, type);
                }
            } catch (Exception e) {
                System.err.println("Could not read " + url + ", using the fallback: " + e);
            }
            // Once the fallback's value is stored, no later call retries the URL. A fallback that
            // gives null leaves data null, so the next call fetches again.
            if (data == null) data = fallback.get();
        }
        return data;
    }
}
