/*
 * Small Spring Boot app showing the starter in use. It starts without a web server, and an
 * ApplicationRunner bean receives whichever FileTemplate the enabled back end supplies, then works
 * through the command-line files in order. Which back end is used depends only on the properties
 * passed, such as --local.enable=true.
 */
package com.md.example;

import com.md.core.FileTemplate;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * Stores each file given as an argument in one bucket through the injected FileTemplate, prints
 * its stored name and link, then the bucket's listing.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final String BUCKET = "example";

    public static void main(String[] args) {
        // With WebApplicationType.NONE, the context starts without a servlet container and runs
        // the runner once.
        new SpringApplicationBuilder(ExampleApplication.class).web(WebApplicationType.NONE).run(args);
    }

    @Bean
    ApplicationRunner upload(FileTemplate fileTemplate) {
        return (ApplicationArguments args) -> {
            for (String file : args.getNonOptionArgs()) {
                Path path = Paths.get(file);
                try (InputStream in = Files.newInputStream(path)) {
                    // putObject returns a generated stored name; that name, not the original file
                    // name, is what the link and later lookups need.
                    String name = fileTemplate.putObject(BUCKET, path.getFileName().toString(), in);
                    // The link is requested with 1 as its third argument; on the local back end
                    // the tests read it as a file path.
                    System.out.println(name + " " + fileTemplate.getObjectURL(BUCKET, name, 1));
                }
            }
            // An empty prefix with recursive true lists every object in the bucket, including any
            // left by earlier runs in the same base path.
            fileTemplate.getAllObjectsByPrefix(BUCKET, "", true).forEach(o -> System.out.println(o.key() + " " + o.size()));
        };
    }
}
