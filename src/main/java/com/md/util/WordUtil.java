/*
 * Fills a poi-tl Word template with a data map and streams the result to an HTTP response as docx,
 * or as PDF through Aspose; it can also convert an existing Word stream straight to PDF. Both
 * public entry points follow the same order: validate the arguments, open the classpath license
 * resource and hand it to Word2PdfAsposeUtil.getLicense, set the content type and download
 * headers, then write the body. The PDF export renders the template to an in-memory docx, which
 * Aspose then reparses and saves as PDF. Any failure after validation is logged and rethrown as a
 * RuntimeException that wraps the cause.
 */
package com.md.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.aspose.words.Document;
import com.aspose.words.SaveFormat;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.util.PoitlIOUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: Word文档导出工具类，支持将Word文档导出为PDF或保持Word格式
 */
public class WordUtil {

    private static final Logger logger = LoggerFactory.getLogger(WordUtil.class);

    private static final String WORD_FORMAT = "docx";
    private static final String PDF_FORMAT = "pdf";
    private static final String LICENSE_PATH = "/license/license.xml";

    private static final String CONTENT_DISPOSITION_HEADER = "Content-disposition";
    private static final String UTF8_ENCODING = "utf-8";
    private static final String WORD_CONTENT_TYPE = "application/msword";
    private static final String PDF_CONTENT_TYPE = "application/pdf";

    /**
     * Joins a hyphen-free random UUID, the current epoch millis and the original extension, so
     * "a.docx" gives "<32 hex chars>_<millis>.docx".
     */
    public static String generateUniqueFileName(String originalName) {
        String extension = FileUtil.extName(originalName);
        return StrUtil.format("{}_{}.{}",
                UUID.randomUUID().toString().replace("-", ""),
                System.currentTimeMillis(),
                extension);
    }

    /**
     * Percent-encodes a file name as UTF-8 for a Content-disposition header, a space as "%20".
     */
    public static String encodeFileName(String fileName) {
        // URLEncoder uses form encoding, which turns a space into "+" and a literal plus into
        // "%2B", so this replace changes only the spaces.
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static InputStream getLicenseStream() throws IOException {
        // The class loader path has no leading slash, while Class.getResourceAsStream needs one to
        // resolve from the classpath root. The caller owns the returned stream, and both callers
        // close it with try-with-resources.
        InputStream in = WordUtil.class.getClassLoader().getResourceAsStream("license/license.xml");
        if (in == null) {
            in = WordUtil.class.getResourceAsStream("/license/license.xml");
        }

        if (in == null) {
            throw new FileNotFoundException("无法找到许可文件 license.xml");
        }

        return in;
    }

    /**
     * @Description 可用该函数，进行导出Word文件
     * @param response HTTP响应
     * @param ins 源Word文档输入流（模板）
     * @param map 替换参数
     * @param type 导出文件类型(pdf或docx)
     * @param config Poi-tl配置
     * @param fileName 文件名
     * @return void
     */
    public static void exportFile(
            HttpServletResponse response,
            InputStream ins,
            Map<String, Object> map,
            String type,
            Configure config,
            String fileName) {

        // This runs outside the try, so a null or blank argument reaches the caller as a plain
        // NullPointerException or IllegalArgumentException, not wrapped by handleExportError.
        validateParams(response, ins, fileName);

        try (InputStream xmlIn = getLicenseStream()) {
            Word2PdfAsposeUtil.getLicense(xmlIn);

            XWPFTemplate template = compileAndRenderTemplate(ins, config, map);
            // Headers are set before any body bytes, because a committed servlet response ignores
            // later header changes.
            configureResponse(response, fileName, type);

            exportByType(response, template, type);
        } catch (Exception e) {
            // Catches license, render and write failures alike; by then part of the body may
            // already have been sent.
            handleExportError(fileName, e);
        }
    }

    public static void wordToPdf(HttpServletResponse response, InputStream in, String fileName) {
        validateParams(response, in, fileName);

        try (InputStream xmlIn = getLicenseStream()) {
            Word2PdfAsposeUtil.getLicense(xmlIn);
            configureResponse(response, fileName, PDF_FORMAT);
            convertWordToPdf(response, in);
        } catch (Exception e) {
            handleExportError(fileName, e);
        }
    }


    /**
     * @Description 导出Word文档到响应输出流
     * @param response HTTP响应
     * @param template 模板
     * @throws IOException IO异常
     */
    private static void exportWord(HttpServletResponse response, XWPFTemplate template) throws IOException {
        // Resources close in reverse order, so the buffered stream flushes into the servlet stream
        // before it closes. The finally block releases the template even when the write fails.
        try (OutputStream out = response.getOutputStream();
             BufferedOutputStream bos = new BufferedOutputStream(out)) {
            template.write(bos);
        } finally {
            PoitlIOUtils.closeQuietlyMulti(template);
        }
    }

    /**
     * @Description 将Word模板渲染为PDF并导出
     * @param response HTTP响应
     * @param template 模板
     * @throws Exception 异常
     */
    private static void exportPdf(HttpServletResponse response, XWPFTemplate template) throws Exception {
        try (ByteArrayOutputStream wordOutputStream = new ByteArrayOutputStream();
             OutputStream pdfOutputStream = response.getOutputStream()) {

            // The whole rendered docx is held in memory, because Aspose needs a complete document
            // to load.
            template.write(wordOutputStream);

            try (InputStream wordInputStream = new ByteArrayInputStream(wordOutputStream.toByteArray())) {
                Document document = new Document(wordInputStream);
                document.save(pdfOutputStream, SaveFormat.PDF);
            }

        } finally {
            PoitlIOUtils.closeQuietlyMulti(template);
        }
    }

    private static void validateParams(HttpServletResponse response, InputStream ins, String fileName) {
        Objects.requireNonNull(response, "HttpServletResponse不能为空");
        Objects.requireNonNull(ins, "输入流不能为空");
        if (StrUtil.isBlank(fileName)) {
            throw new IllegalArgumentException("文件名不能为空或空白");
        }
    }

    private static XWPFTemplate compileAndRenderTemplate(
            InputStream ins, Configure config, Map<String, Object> map) throws IOException {

        // A null config compiles with poi-tl's default configuration.
        return config != null
                ? XWPFTemplate.compile(ins, config).render(map)
                : XWPFTemplate.compile(ins).render(map);
    }

    private static void exportByType(HttpServletResponse response, XWPFTemplate template, String type)
            throws Exception {

        // Matching ignores case, and a null type falls through to the else branch, since
        // equalsIgnoreCase(null) returns false.
        if (WORD_FORMAT.equalsIgnoreCase(type)) {
            exportWord(response, template);
        } else if (PDF_FORMAT.equalsIgnoreCase(type)) {
            exportPdf(response, template);
        } else {
            // Neither export method runs on this branch, so the template has to be released here
            // before throwing.
            PoitlIOUtils.closeQuietlyMulti(template);
            throw new IllegalArgumentException("不支持的文件类型: " + type);
        }
    }

    private static void handleExportError(String fileName, Exception e) {
        // The message carries both the file name and the cause's message, and the original
        // exception stays attached as the cause.
        String errorMsg = String.format("导出文件[%s]失败: %s", fileName, e.getMessage());
        logger.error(errorMsg, e);
        throw new RuntimeException(errorMsg, e);
    }

    private static void deleteTempFile(File tempFile) {
        // A missing file or a null argument is ignored; only a failed delete on an existing file
        // is logged.
        if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
            logger.warn("无法删除临时文件: {}", tempFile.getAbsolutePath());
        }
    }

    private static void convertWordToPdf(HttpServletResponse response, InputStream in) throws Exception {
        try (OutputStream out = response.getOutputStream()) {
            // Only the response stream is closed here; the caller's input stream is left open.
            Document document = new Document(in);
            document.save(out, SaveFormat.PDF);
        }
    }

    private static void configureResponse(HttpServletResponse response, String fileName, String type) {
        response.setCharacterEncoding(UTF8_ENCODING);
        if (WORD_FORMAT.equalsIgnoreCase(type)) {
            response.setContentType(WORD_CONTENT_TYPE);
        } else if (PDF_FORMAT.equalsIgnoreCase(type)) {
            response.setContentType(PDF_CONTENT_TYPE);
        }
        // Both callers have already rejected a blank name, so on their paths this check always
        // passes.
        if (!StrUtil.isEmpty(fileName)) {
            // For fileName "report", type "PDF" gives "report.pdf", while "DOCX" gives
            // "report.DOCX", keeping the caller's casing. The name is percent-encoded as UTF-8.
            String extension = PDF_FORMAT.equalsIgnoreCase(type) ? PDF_FORMAT : type;
            String encodedName = encodeFileName(fileName + "." + extension);
            // The same percent-encoded value goes into the plain filename parameter and into the
            // RFC 5987 filename* form tagged with utf-8.
            response.setHeader(CONTENT_DISPOSITION_HEADER,
                    "attachment;filename=" + encodedName + ";filename*=utf-8''" + encodedName);
        }
    }
}
