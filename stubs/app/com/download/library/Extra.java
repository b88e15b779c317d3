/*
 * Stand-in for the AgentWeb downloader (com.download.library), which no registry serves: what a
 * result tells of its download, the URL.
 */
package com.download.library;

public class Extra {
    String url;

    public String getUrl() {
        return url;
    }
}
