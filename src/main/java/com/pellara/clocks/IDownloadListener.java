package com.pellara.clocks;

import java.io.InputStream;

/**
 * Defines interface for listener of the internet download.
 * 
 */
public interface IDownloadListener {
    public void onDownload(int code, InputStream stream);
}
