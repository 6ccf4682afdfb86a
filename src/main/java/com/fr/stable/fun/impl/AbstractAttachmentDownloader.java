package com.fr.stable.fun.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends attachments to the browser: one as a file, several together.
 */
public abstract class AbstractAttachmentDownloader {

    /**
     * The script that makes the browser fetch the download at the url.
     */
    public abstract String createDownloadScript(String url);

    public abstract void download(HttpServletRequest req, HttpServletResponse resp, String attachmentID, String[] attachmentIDArr) throws Exception;
}
