/*
 * Streams cached attachments to an HTTP client. download takes a single-file path or a multi-file
 * path. The single-file path writes the file raw, with a content type chosen from its extension.
 * The multi-file path packs each attachment it finds into one zip named total.zip. Attachments are
 * looked up by ID in AttachmentSource, and IDs with no attachment are skipped without error. A
 * lazily created shared instance is handed out through getInstance.
 */
package com.fr.web.fun;

import com.fr.base.Utils;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.general.ComparatorUtils;
import com.fr.general.IOUtils;
import com.fr.stable.fun.impl.AbstractAttachmentDownloader;
import com.fr.web.Browser;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 附件下载对象，默认则是提供一些附件下载的标准方法
 */
public class DefaultAttachmentDownloader extends AbstractAttachmentDownloader {

    /**
     * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
     * from creating two instances.
     */
    public static DefaultAttachmentDownloader instance = null;

    public static synchronized DefaultAttachmentDownloader getInstance() {
        if (instance == null) {
            instance = new DefaultAttachmentDownloader();
        }
        return instance;
    }

    private DefaultAttachmentDownloader() {

    }

    /**
     * 根据url创建附件下载脚本
     */
    @Override
    public String createDownloadScript(String url) {
        // Builds a script such as window.open('/a/b') that opens the URL in a new window; the URL
        // is placed between single quotes exactly as given.
        StringBuilder sb = new StringBuilder();
        sb.append("window.open(");
        sb.append("'").append(url).append("')");
        return sb.toString();
    }

    /**
     * 下载指定附件
     */
    @Override
    public void download(HttpServletRequest req, HttpServletResponse resp, String attachmentID, String[] attachmentIDArr) throws Exception {
        //下载附件
        if (attachmentIDArr.length == 1) {
            // With exactly one ID, the attachmentID argument names the file, not the array
            // element; an empty array writes nothing to the response.
            downloadFile(req, resp, attachmentID);
        } else if (attachmentIDArr.length > 1) {
            downloadFileArr(req, resp, attachmentIDArr);
        }
    }

    private void downloadFile(HttpServletRequest req, HttpServletResponse resp, String key) throws Exception {
        Attachment file = AttachmentSource.getAttachment(key);
        if (file != null) {
            InputStream filein = file.getInputStream();

            // Headers are set before the output stream is obtained and written, because they go
            // out with the first bytes; the cache header allows reuse for 180 seconds.
            resp.setHeader("Pragma", "No-cache");
            resp.setHeader("Cache-Control", "max-age=" + 180);
            String filename = file.getFilename().trim();

            // The name is encoded to suit the requesting browser, so non-ASCII names survive in
            // the header.
            resp.setHeader("Content-disposition", "attachment; filename=" + Browser.resolve(req).getEncodedFileName4Download(filename));

            // Matching uses the lower-cased name, so A.PDF and a.pdf get the same type; unknown
            // extensions fall back to a generic download type and get no extension header.
            String fName = filename.toLowerCase();
            if (fName.endsWith(".pdf")) {
                resp.setContentType("application/pdf");
                resp.setHeader("extension", "pdf");
            } else if (fName.endsWith(".xls")) {
                resp.setContentType("application/x-excel");
                resp.setHeader("extension", "xls");
            } else if (fName.endsWith(".doc")) {
                resp.setContentType("application/msword");
                resp.setHeader("extension", "doc");
            } else if (fName.endsWith(".svg")) {
                resp.setContentType("image/svg+xml");
                resp.setHeader("extension", "svg");
            } else if (fName.endsWith(".csv")) {
                resp.setContentType("application/octet-stream");
                resp.setHeader("extension", "csv");
            } else if (fName.endsWith(".txt")) {
                resp.setContentType("application/octet-stream");
                resp.setHeader("extension", "txt");
            } else {
                resp.setContentType("application/x-msdownload");
            }

            OutputStream out = resp.getOutputStream();
            IOUtils.copyBinaryTo(filein, out);
            filein.close();
            out.flush();
            out.close();
        }
    }

    private void downloadFileArr(HttpServletRequest req, HttpServletResponse resp, String[] fileIDs) throws Exception {
        resp.setHeader("Pragma", "No-cache");
        resp.setHeader("Cache-Control", "max-age=" + 180);
        resp.setHeader("Content-disposition", "attachment; filename=total.zip");
        resp.setContentType("application/x-msdownload");
        ServletOutputStream out = resp.getOutputStream();
        // Entries are written straight into the response stream, so the zip is streamed to the
        // client as it is built.
        ZipOutputStream zos = new ZipOutputStream(out);
        // 压缩包内文件名使用GBK编码
        zos.setEncoding("GBK");
        for (int i = 0; i < fileIDs.length; i++) {
            Attachment file = AttachmentSource.getAttachment(fileIDs[i]);
            if (file == null) {
                continue;
            }
            // 文件名重复时重新命名
            String fileName = file.getFilename();
            // Duplicates are counted only against earlier IDs in the array, using their original
            // filenames. For example, three attachments all named a.txt become a.txt, a(1).txt and
            // a(2).txt.
            int sameCount = 0;
            boolean suffixName = false;
            String equalName = "";
            for (int j = 0; j < i; j++) {
                Attachment otherFile = AttachmentSource.getAttachment(fileIDs[j]);
                if (otherFile != null && ComparatorUtils.equals(fileName, otherFile.getFilename())) {
                    sameCount++;
                    equalName = otherFile.getFilename();

                    // Detects a name that already ends in a numeric bracket, such as r(3).pdf, by
                    // checking that the last '(' comes before the last ')' and that the text
                    // between them is numeric.
                    suffixName = equalName.indexOf('(') != -1 && equalName.indexOf(')') != -1 && equalName.lastIndexOf('(') < equalName.lastIndexOf(')');
                    suffixName = suffixName && Utils.isNumeric(equalName.substring(equalName.lastIndexOf('(') + 1, equalName.lastIndexOf(')')));
                }
            }
            if (sameCount > 0) {
                if (suffixName) {
                    // Raises the existing number by the duplicate count, so a second r(3).pdf
                    // becomes r(4).pdf; the ')' and the extension are kept from the original name.
                    fileName = equalName.substring(0, equalName.lastIndexOf('(') + 1)
                            + (Integer.parseInt(equalName.substring(equalName.lastIndexOf('(') + 1, equalName.lastIndexOf(')')), 10) + sameCount)
                            + equalName.substring(equalName.lastIndexOf(')'), equalName.length());
                } else {
                    // Without a dot, the count goes at the end of the name, so readme becomes
                    // readme(1).
                    int dot = equalName.lastIndexOf('.') == -1 ? equalName.length() : equalName.lastIndexOf('.');
                    fileName = equalName.substring(0, dot) + "(" + sameCount + ")" + equalName.substring(dot, equalName.length());
                }
            }
            if (file != null) {
                InputStream filein = file.getInputStream();
                // Opening a new entry also closes the previous one, so each file's bytes land in
                // its own entry.
                zos.putNextEntry(new ZipEntry(fileName));
                IOUtils.copyBinaryTo(filein, zos);
                filein.close();
            }
        }
        zos.flush();
        // Closing the zip writes its central directory and also closes the response stream beneath
        // it.
        zos.close();
    }
}
