/*
 * Spring injects the root-bound FileProperties into the single bean method and keeps the returned
 * template as a singleton. Spring, not this class, then runs the template's initialisation
 * callback.
 */
package com.md.oss;

import com.md.core.FileProperties;
import com.md.oss.service.OssTemplate;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the S3 FileTemplate when oss.enable=true; its afterPropertiesSet builds the client.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "oss", name = "enable", havingValue = "true")
public class OssAutoConfiguration {

    @Bean
    public OssTemplate ossTemplate(FileProperties properties) {
        // The template receives both back ends' settings; plain construction here is followed by
        // Spring's initialisation of the bean.
        return new OssTemplate(properties);
    }
}
