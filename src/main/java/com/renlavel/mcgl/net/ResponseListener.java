/*
 * Callback for HttpClient results; responseStream is non-null only for HTTP 200.
 */
package com.renlavel.mcgl.net;

import java.io.InputStream;

public interface ResponseListener {
    public void onResponse(final int requestCode, final int responseCode,
            final String responseMessage, final InputStream responseStream);
}
