/*
 * Emulates S3-style storage on local disk: each bucket is a directory directly under the
 * configured base path, and each object is a file inside it. Every method taking a bucket name
 * first runs it, with the file name it will use, through resolveInBase, directly or via getObject,
 * which refuses names that normalize to the base path or outside it. Results reuse the AWS SDK
 * model types, so callers get the same shapes as from the S3-backed template. Export and PDF
 * conversion go straight to WordUtil.
 */
package com.md.local;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.config.Configure;
import com.md.core.FileProperties;
import com.md.core.FileTemplate;
import com.md.util.WordUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

@RequiredArgsConstructor
public class LocalFileTemplate implements FileTemplate {

    private final FileProperties properties;


    @Override
    public void exportFile(HttpServletResponse response, InputStream ins, Map<String, Object> map, String type, Configure config, String fileName) {
        WordUtil.exportFile(response, ins, map, type, config, fileName);
    }

    @Override
    public void wordToPdf(HttpServletResponse response, InputStream in, String fileName) {
        WordUtil.wordToPdf(response, in, fileName);
    }

    @Override
    public void createBucket(String bucketName) {
        // Called only for its check: "" or "../x" throws IllegalArgumentException. With base
        // /data/files, "../x" normalizes to /data/x and is refused. The returned path is
        // discarded, and the directory path is rebuilt below.
        resolveInBase(bucketName);
        FileUtil.mkdir(properties.getLocal().getBasePath() + FileUtil.FILE_SEPARATOR + bucketName);
    }

    @Override
    public List<Bucket> getAllBuckets() {
        // Only directories directly under the base path count as buckets, so plain files there are
        // skipped. Each Bucket carries just the directory name.
        return Arrays.stream(FileUtil.ls(properties.getLocal().getBasePath()))
                .filter(FileUtil::isDirectory)
                .map(dir -> Bucket.builder().name(dir.getName()).build())
                .collect(Collectors.toList());
    }

    @Override
    public void removeBucket(String bucketName) {
        resolveInBase(bucketName);
        FileUtil.del(properties.getLocal().getBasePath() + FileUtil.FILE_SEPARATOR + bucketName);
    }

    @Override
    public String putObject(String bucketName, String objectName, InputStream stream) throws Exception {
        // The file is stored, path-checked and returned under the generated name, not objectName.
        // Callers must keep that name to read, link or delete the file later.
        String newFileName = WordUtil.generateUniqueFileName(objectName);
        resolveInBase(bucketName, newFileName);
        String dir = properties.getLocal().getBasePath() + FileUtil.FILE_SEPARATOR + bucketName;

        // 如果容器不存在，则创建
        if (!FileUtil.isDirectory(dir)) {
            createBucket(bucketName);
        }

        // 构建文件对象
        File file = FileUtil.file(dir + FileUtil.FILE_SEPARATOR + newFileName);
        FileUtil.writeFromStream(stream, file);
        return newFileName;
    }

    @SneakyThrows
    @Override
    public ResponseInputStream<GetObjectResponse> getObject(String bucketName, String objectName) {
        // The normalized path is opened directly: bucket "docs" and object "a.pdf" under
        // /data/files open /data/files/docs/a.pdf. The caller must close the returned stream.
        Path filePath = resolveInBase(bucketName, objectName);
        InputStream inputStream = Files.newInputStream(filePath);

        // 构建 GetObjectResponse 对象来描述文件的属性
        GetObjectResponse objectResponse = GetObjectResponse.builder()
                .contentLength(Files.size(filePath))
                .lastModified(Files.getLastModifiedTime(filePath).toInstant())
                .build();

        // 使用 ResponseInputStream 将文件输入流与 GetObjectResponse 关联
        return new ResponseInputStream<>(objectResponse, inputStream);
    }

    @Override
    public void downloadFileByFileName(String fileName, String bucketName, HttpServletResponse response) {
        // Try-with-resources closes the file stream after copying. Any failure, including a path
        // refused by resolveInBase, is rethrown as a RuntimeException naming the file.
        try (ResponseInputStream<GetObjectResponse> s3Object = getObject(bucketName, fileName)) {
            String encodedName = WordUtil.encodeFileName(fileName);
            response.setHeader("Content-disposition", "attachment;filename=\"" + encodedName + "\";filename*=utf-8''" + encodedName);
            response.setContentType("application/octet-stream; charset=UTF-8");

            IoUtil.copy(s3Object, response.getOutputStream());
        } catch (Exception e) {
            throw new RuntimeException(String.format("下载文件[%s]失败: %s", fileName, e.getMessage()), e);
        }
    }

    @Override
    public ResponseInputStream<GetObjectResponse> getObject(String bucketName, String dir, String objectName) {
        // A non-blank dir is folded into the bucket part, so bucket "docs", dir "img" and object
        // "a.png" read docs/img/a.png under the base path. A blank dir is ignored.
        if (StrUtil.isNotBlank(dir)) {
            bucketName = bucketName + FileUtil.FILE_SEPARATOR + dir;
        }
        return getObject(bucketName, objectName);
    }


    @Override
    public String getObjectURL(String bucketName, String objectName, Integer expires) {
        // 本地实现时，直接返回文件路径即可
        resolveInBase(bucketName, objectName);
        // expires is not used. The result is a filesystem path built from the base path as
        // configured, so it stays relative if that setting is relative. For example, base
        // /data/files gives /data/files/docs/a.png.
        return Paths.get(properties.getLocal().getBasePath(), bucketName, objectName).toString();
    }

    @Override
    public void removeObject(String bucketName, String objectName) throws Exception {
        resolveInBase(bucketName, objectName);
        String dir = properties.getLocal().getBasePath() + FileUtil.FILE_SEPARATOR + bucketName;
        FileUtil.del(dir + FileUtil.FILE_SEPARATOR + objectName);
    }

    @Override
    public List<S3Object> getAllObjectsByPrefix(String bucketName, String prefix, boolean recursive) {
        resolveInBase(bucketName);
        String baseDir = properties.getLocal().getBasePath() + File.separator + bucketName;

        List<File> files;
        // Recursive mode tests the prefix against the bare file name at any depth, not against the
        // key path. Prefix "a" matches img/a.png, while "img/" matches nothing. Only files are
        // returned.
        if (recursive) {
            // 兼容处理：当前Hutool不提供该方法时改用自定义遍历
            try {
                // 尝试调用Hutool的loopFiles
                files = FileUtil.loopFiles(baseDir, file -> file.getName().startsWith(prefix));
            } catch (NoSuchMethodError e) {
                // 如果不存在，则使用替代方法
                files = loopFilesCustom(baseDir, file -> file.getName().startsWith(prefix));
            }
        } else {
            // The list is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size, and removeIf would fail when dropping entries. Matching subdirectories
            // are kept here too.
            files = new ArrayList<>(Arrays.asList(FileUtil.ls(baseDir)));
            files.removeIf(file -> !file.getName().startsWith(prefix));
        }

        return files.stream()
                .map(file -> S3Object.builder()
                        .key(getRelativePath(baseDir, file))
                        .size(file.length())
                        .lastModified(FileUtil.lastModifiedTime(file).toInstant())
                        .build())
                .collect(Collectors.toList());
    }

    // 替代的文件循环方法（不依赖特定Hutool版本）
    private List<File> loopFilesCustom(String dir, Predicate<File> filter) {
        // Walks depth first and always descends into directories whatever the filter says; only
        // files are tested and kept. listFiles returns null for a missing or unreadable directory,
        // which yields an empty list.
        List<File> fileList = new ArrayList<>();
        File[] files = new File(dir).listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    fileList.addAll(loopFilesCustom(file.getAbsolutePath(), filter));
                } else if (filter.test(file)) {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    // 辅助方法：解析根路径下的文件路径，并确保其不超出根路径
    private Path resolveInBase(String... names) {
        Path base = Paths.get(StrUtil.nullToEmpty(properties.getLocal().getBasePath())).toAbsolutePath().normalize();
        // Names are joined as path elements, and normalize collapses "..". For example, base
        // /data/files with ("docs", "../../etc") becomes /data/etc and is refused below.
        Path target = Paths.get(base.toString(), names).normalize();
        // Path.startsWith compares whole name elements, so /data/base2 does not count as inside
        // /data/base. The base path itself is refused too, e.g. an empty bucket name.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Path is outside of base path: " + String.join("/", names));
        }
        return target;
    }

    // 辅助方法：获取相对路径
    private String getRelativePath(String baseDir, File file) {
        // Assumes the file's absolute path starts with baseDir plus one separator, which holds
        // when the base path is absolute. For example, baseDir /data/files/docs and file
        // /data/files/docs/img/a.png give "img/a.png".
        return file.getAbsolutePath()
                .substring(baseDir.length() + 1)
                .replace(File.separatorChar, '/');
    }
}
