package com.md.oss;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings bound under the "oss" configuration prefix for an S3-compatible store.
 */
@Data
@ConfigurationProperties(prefix = "oss")
public class OssProperties {
    private boolean enable;
    private String endpoint;
    private String region;
    private String accessKey;
    private String secretKey;
    private Boolean pathStyleAccess;
}
