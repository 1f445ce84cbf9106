/*
 * Builds a download file name from the URL, the Content-Disposition header and the MIME type, and
 * appends an extension derived from the MIME type when the guessed name has none.
 */
package com.renlavel.mcgl.logging;

import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

public class FileNameResolver {

    public static String resolveFileName(final String url,
            final String contentDisposition, final String contentType) {

        String name = URLUtil.guessFileName(url, contentDisposition,
                contentType);

        int extensionIndex = name.lastIndexOf(".");

        String ext = null;
        // A dot at index 0 or 1 does not count as an extension. A trailing dot gives an empty,
        // non-null extension, so nothing is appended in that case.
        if (extensionIndex > 1 && extensionIndex < name.length()) {
            ext = name.substring(extensionIndex + 1);
        }

        if (ext == null) {
            String derivedExt = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(contentType);
            if (derivedExt != null) {
                name = name + "." + derivedExt;
            }
        }

        return name;
    }

}
