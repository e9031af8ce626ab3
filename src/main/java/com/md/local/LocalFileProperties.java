/*
 * Binds settings under the "local" prefix: an enable flag and the root directory holding stored
 * files.
 */
package com.md.local;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "local")
public class LocalFileProperties {
    private boolean enable;
    private String basePath; // 本地文件存储根路径
}
