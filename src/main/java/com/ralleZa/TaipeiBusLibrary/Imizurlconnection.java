package com.ralleZa.TaipeiBusLibrary;

import java.io.File;

/**
 * Callbacks of a mizurlconnection request: a downloaded file, a fetched page, or a failure.
 */
public interface Imizurlconnection {
    void mizUrlConnectionDidFailWithError(Exception e, mizurlconnection conn);

    void mizUrlConnectionDidFinishLoadingFile(File tmpfile, mizurlconnection conn);

    void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection conn);
}
