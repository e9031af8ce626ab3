/*
 * Spring injects the root-bound FileProperties into the single bean method. The template takes
 * both back ends' settings, and Spring calls the method once for its singleton.
 */
package com.md.local;

import com.md.core.FileProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the local-disk FileTemplate when local.enable=true.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "local", name = "enable", havingValue = "true")
public class LocalFileAutoConfiguration {

    @Bean
    public LocalFileTemplate localFileTemplate(FileProperties properties) {
        // The template receives the whole FileProperties object, not only its local section.
        return new LocalFileTemplate(properties);
    }
}
