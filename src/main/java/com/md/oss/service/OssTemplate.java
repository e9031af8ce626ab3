/*
 * Implements the file-template operations against an S3-compatible store through the AWS SDK v2.
 * afterPropertiesSet builds the S3Client and S3Presigner that every storage method uses, so it
 * must run before any of them; until then both fields are null. Uploads check for the bucket with
 * getBucket, create it if absent, buffer the whole stream in memory and write the object.
 * Downloads stream an object into the servlet response. @SneakyThrows lets SDK and IO exceptions
 * escape several methods undeclared.
 */
package com.md.oss.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.config.Configure;
import com.md.core.FileProperties;
import com.md.core.FileTemplate;
import com.md.util.WordUtil;

import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.InitializingBean;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

@RequiredArgsConstructor
public class OssTemplate implements InitializingBean, FileTemplate {

    private final FileProperties properties;

    /**
     * Set only in afterPropertiesSet. One client is reused for every request, and the presigner
     * serves only getObjectURL.
     */
    private S3Client s3Client;
    private S3Presigner presigner;

    @Override
    public void exportFile(HttpServletResponse response, InputStream ins, Map<String, Object> map, String type, Configure config, String fileName) {
        WordUtil.exportFile(response, ins, map, type, config, fileName);
    }

    @Override
    public void wordToPdf(HttpServletResponse response, InputStream in, String fileName) {
        WordUtil.wordToPdf(response, in, fileName);
    }

    @SneakyThrows
    @Override
    public void createBucket(String bucketName) {
        try {
            // The waiter polls HeadBucket until the new bucket is visible, so an upload right
            // after creation does not run ahead of it.
            s3Client.createBucket(CreateBucketRequest.builder().bucket(bucketName).build());
            s3Client.waiter().waitUntilBucketExists(HeadBucketRequest.builder().bucket(bucketName).build());
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            // An existing bucket is only logged, so calling createBucket on it returns normally;
            // any other failure propagates.
            e.printStackTrace();
        }
    }

    @SneakyThrows
    @Override
    public List<Bucket> getAllBuckets() {
        // A single ListBuckets call, returning the buckets visible to the configured credentials.
        return s3Client.listBuckets().buckets();
    }

    @SneakyThrows
    public Optional<Bucket> getBucket(String bucketName) {
        try {
            // HeadBucket fetches no listing. Only NoSuchBucketException counts as absent, and
            // other errors such as denied access propagate. The returned Bucket carries just the
            // name.
            s3Client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
            return Optional.of(Bucket.builder().name(bucketName).build());
        } catch (NoSuchBucketException e) {
            return Optional.empty();
        }
    }

    @SneakyThrows
    @Override
    public void removeBucket(String bucketName) {
        // 首先删除bucket中的所有对象
        ListObjectsV2Request listRequest = ListObjectsV2Request.builder().bucket(bucketName).build();
        ListObjectsV2Response listResponse;
        // A bucket must be empty before deleteBucket succeeds, so every page of keys is deleted
        // first, one request per key.
        do {
            listResponse = s3Client.listObjectsV2(listRequest);
            for (S3Object object : listResponse.contents()) {
                s3Client.deleteObject(DeleteObjectRequest.builder().bucket(bucketName).key(object.key()).build());
            }
            // Each follow-up request carries the previous page's continuation token. The loop
            // stops once a page reports it is not truncated.
            listRequest = ListObjectsV2Request.builder().bucket(bucketName).continuationToken(listResponse.nextContinuationToken()).build();
        } while (listResponse.isTruncated());

        // 然后删除bucket本身
        s3Client.deleteBucket(DeleteBucketRequest.builder().bucket(bucketName).build());
    }


    @SneakyThrows
    @Override
    public List<S3Object> getAllObjectsByPrefix(String bucketName, String prefix, boolean recursive) {
        // Every page is read. Without recursive, keys below a further '/' are left out.
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .prefix(prefix)
                .delimiter(recursive ? null : "/")
                .build();
        // The paginator fetches pages lazily, and collecting forces all of them. contents() holds
        // objects only, so sub-prefixes grouped by the delimiter are dropped.
        return s3Client.listObjectsV2Paginator(request).contents().stream().collect(Collectors.toList());
    }

    /**
     * 获取文件外链
     *
     * @param bucketName bucket名称
     * @param objectName 文件名称
     * @param expires    过期时间（天）
     * @return url
     */
    @SneakyThrows
    @Override
    public String getObjectURL(String bucketName, String objectName, Integer expires) {
        // 构建GET请求
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(objectName)
                .build();

        // 设置签名有效期并生成预签名URL
        PresignedGetObjectRequest presignedRequest = presigner.presignGetObject(r -> r
                .signatureDuration(Duration.ofDays(expires))
                .getObjectRequest(getObjectRequest)
                .build());

        // Returned as signed: the presigner uses the client's path-style setting, and the signature
        // covers host and path.
        return presignedRequest.url().toString();
    }

    /**
     * 获取文件流
     *
     * @param bucketName bucket名称
     * @param objectName 文件名称
     * @return 二进制流
     */
    @SneakyThrows
    @Override
    public ResponseInputStream<GetObjectResponse> getObject(String bucketName, String objectName) {
        // The returned stream holds the HTTP connection open until the caller closes it.
        return s3Client.getObject(GetObjectRequest.builder().bucket(bucketName).key(objectName).build());
    }

    /**
     * 读取文件
     *
     * @param bucketName
     * @param dir
     * @param objectName
     * @return
     */
    @Override
    public ResponseInputStream<GetObjectResponse> getObject(String bucketName, String dir, String objectName) {
        // A non-blank dir becomes a key prefix joined by the platform file separator. Dir "img"
        // and name "a.png" give key "img/a.png" on Unix-like systems.
        if (StrUtil.isNotBlank(dir)) {
            objectName = dir + FileUtil.FILE_SEPARATOR + objectName;
        }
        return getObject(bucketName, objectName);
    }

    /**
     * 上传文件
     *
     * @param bucketName       bucket名称
     * @param originalFilename 文件名称
     * @param inputStream      文件流
     * @return 新文件名
     * @throws Exception e
     */
    @Override
    public String putObject(String bucketName, String originalFilename, InputStream inputStream) throws Exception {
        // If another caller creates the bucket between this check and createBucket, the
        // already-exists catch there lets the upload go on.
        Optional<Bucket> bucket = getBucket(bucketName);
        if (!bucket.isPresent()) {
            createBucket(bucketName);
        }
        //生成新文件名
        String newFileName = WordUtil.generateUniqueFileName(originalFilename);

        // Buffering the whole stream gives the exact byte count for contentLength, so memory use
        // grows with file size.
        byte[] bytes = IoUtil.readBytes(inputStream);
        s3Client.putObject(PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(newFileName)
                        .contentType("application/octet-stream")
                        .contentLength((long) bytes.length)
                        .build(),
                RequestBody.fromBytes(bytes));
        // The object key is the generated name, not originalFilename. Callers must keep it to
        // fetch or delete the object.
        return newFileName;
    }

    //通过容器名称、文件导出文件
    @Override
    public void downloadFileByFileName(String fileName, String bucketName, HttpServletResponse response) {
        // Try-with-resources releases the object's connection after the copy. Any failure is
        // rethrown as a RuntimeException naming the file.
        try (ResponseInputStream<GetObjectResponse> s3Object = getObject(bucketName, fileName)) {
            String encodedName = WordUtil.encodeFileName(fileName);
            // Headers are set before the body is copied, and the same encoded name fills both
            // filename and filename*.
            response.setHeader("Content-disposition", "attachment;filename=\"" + encodedName + "\";filename*=utf-8''" + encodedName);
            response.setContentType("application/octet-stream; charset=UTF-8");

            IoUtil.copy(s3Object, response.getOutputStream());
        } catch (Exception e) {
            throw new RuntimeException(String.format("下载文件[%s]失败: %s", fileName, e.getMessage()), e);
        }
    }

    /**
     * Unlike the three-argument putObject, this keeps the caller's key and content type. size is
     * sent as contentLength as given, so it must equal the stream's byte count.
     */
    public PutObjectResponse putObject(String bucketName, String objectName, InputStream stream, long size,
                                       String contentType) throws Exception {
        Optional<Bucket> bucket = getBucket(bucketName);
        if (!bucket.isPresent()) {
            createBucket(bucketName);
        }
        byte[] bytes = IoUtil.readBytes(stream);
        // Returns the SDK response, which carries the ETag, rather than a file name.
        return s3Client.putObject(PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(objectName)
                        .contentType(contentType)
                        .contentLength(size)
                        .build(),
                RequestBody.fromBytes(bytes));
    }

    @SneakyThrows
    public GetObjectResponse getObjectInfo(String bucketName, String objectName) {
        // Metadata is taken from a full GET of the object; closing the stream frees its connection.
        try (ResponseInputStream<GetObjectResponse> object = s3Client.getObject(GetObjectRequest.builder().bucket(bucketName).key(objectName).build())) {
            // The metadata object stays usable after the stream closes.
            return object.response();
        }
    }

    @SneakyThrows
    @Override
    public void removeObject(String bucketName, String objectName) {
        // On S3, deleting a missing key is not an error, so this returns normally whether or not
        // the object existed.
        s3Client.deleteObject(DeleteObjectRequest.builder().bucket(bucketName).key(objectName).build());
    }

    /**
     * Credentials, region and endpoint are read once here, so later property changes do not reach
     * the client. The presigner is built separately with the client's path-style setting.
     */
    @Override
    //添加认证类
    public void afterPropertiesSet() {
        // 1. 准备认证信息
        AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(
                properties.getOss().getAccessKey(),
                properties.getOss().getSecretKey()
        );

        // 2. 构建s3Client（仅用于S3操作，不保存预签名配置）
        this.s3Client = S3Client.builder()
                .region(Region.of(properties.getOss().getRegion()))
                .endpointOverride(URI.create(properties.getOss().getEndpoint()))
                .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
                .serviceConfiguration(b -> b
                        .pathStyleAccessEnabled(properties.getOss().getPathStyleAccess())  // MinIO/S3兼容存储建议开启
                        .chunkedEncodingEnabled(false)      // MinIO等S3兼容存储建议关闭分块
                ).build();

        // 3. 构建独立的预签名器
        this.presigner = S3Presigner.builder()
                .region(Region.of(properties.getOss().getRegion()))
                .endpointOverride(URI.create(properties.getOss().getEndpoint())) // 确保私有化地址正确
                .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(properties.getOss().getPathStyleAccess()).build())
                .build();
    }

}
