/*
 * Imports both the local-disk and OSS auto-configurations and registers FileProperties for
 * binding, so this one class brings in both storage setups.
 */
package com.md;

import com.md.core.FileProperties;
import com.md.local.LocalFileAutoConfiguration;
import com.md.oss.OssAutoConfiguration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Import({LocalFileAutoConfiguration.class, OssAutoConfiguration.class})
@EnableConfigurationProperties(FileProperties.class)
public class FileAutoConfiguration {
}
