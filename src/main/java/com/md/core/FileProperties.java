package com.md.core;

import com.md.local.LocalFileProperties;
import com.md.oss.OssProperties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of both back ends, bound at the root so the keys read "local.*" and "oss.*".
 */
@Data
@ConfigurationProperties
public class FileProperties {
    private LocalFileProperties local = new LocalFileProperties();
    private OssProperties oss = new OssProperties();
}
