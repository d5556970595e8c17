// Stand-in for androidx.webkit.WebViewAssetLoader (not served here): answers a WebView's requests for
// https://<domain><path prefix>... through the PathHandler registered for that prefix.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    /** Answers a request; path is the request's path after the handler's prefix. */
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
        this.domain = domain;
        this.handlers = handlers;
    }

    /** The answer of the handler whose prefix the https request under the domain starts with, else null. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !domain.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                // Returns the first matching prefix's answer even when it is null, whereas
                // androidx moves on to the next matching handler.
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private String domain;
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(domain, new LinkedHashMap<>(handlers));
        }
    }
}
