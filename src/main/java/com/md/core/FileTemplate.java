package com.md.core;

import com.deepoove.poi.config.Configure;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Storage contract shared by the local-disk and S3 back ends; a bucket is either a directory under
 * the base path or an S3 bucket.
 */
public interface FileTemplate extends InitializingBean {
    //导出文件
    void exportFile(HttpServletResponse response, InputStream ins, Map<String, Object> map, String type, Configure config, String fileName);

    //word转pdf文件
    void wordToPdf(HttpServletResponse response, InputStream in, String fileName);

    /**
     * 创建容器名
     *
     * @param bucketName
     */
    void createBucket(String bucketName);

    /**
     * 获取所有容器名
     *
     * @return Bucket 列表
     */
    List<Bucket> getAllBuckets();

    /**
     * 根据 bucketName 删除Bucket
     *
     * @param bucketName
     */
    void removeBucket(String bucketName);

    //通过容器名称、文件导出文件
    void downloadFileByFileName(String fileName, String bucketName, HttpServletResponse response);

    /**
     * 上传文件
     *
     * @param bucketName
     * @param objectName
     * @param stream
     * @return 新文件名
     * @throws Exception
     */
    String putObject(String bucketName, String objectName, InputStream stream) throws Exception;

    /**
     * 读取文件
     *
     * @param bucketName
     * @param dir
     * @param objectName
     * @return
     */
    ResponseInputStream<GetObjectResponse> getObject(String bucketName, String dir, String objectName);

    /**
     * 通过过期时间获取文件地址
     *
     * @param bucketName
     * @param objectName
     * @param expires    过期时间 (天)
     * @return 文件地址
     */
    String getObjectURL(String bucketName, String objectName, Integer expires);

    /**
     * 读取文件
     *
     * @param bucketName
     * @param objectName
     * @return
     */
    ResponseInputStream<GetObjectResponse> getObject(String bucketName, String objectName);

    /**
     * 删除文件
     *
     * @param bucketName
     * @param objectName
     * @throws Exception
     */
    void removeObject(String bucketName, String objectName) throws Exception;

    /**
     * Empty default so implementations with nothing to set up need not override the
     * InitializingBean callback.
     */
    default void afterPropertiesSet() throws Exception {}

    /**
     * Returns objects whose name starts with prefix; keys come back relative to the bucket.
     */
    List<S3Object> getAllObjectsByPrefix(String bucketName, String prefix, boolean recursive);
}
