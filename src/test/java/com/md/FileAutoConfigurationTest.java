/*
 * Checks the starter's wiring through FileAutoConfiguration: each enable property yields its own
 * FileTemplate implementation, and no property yields no bean. It then runs the example
 * application end to end on local disk and checks its printed output and the stored file. The
 * runner is immutable, so each withPropertyValues call starts from a fresh context.
 */
package com.md;

import static org.assertj.core.api.Assertions.assertThat;

import com.md.core.FileTemplate;
import com.md.example.ExampleApplication;
import com.md.local.LocalFileTemplate;
import com.md.oss.service.OssTemplate;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Captures System.out so the example's printed lines can be parsed.
 */
@ExtendWith(OutputCaptureExtension.class)
class FileAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(FileAutoConfiguration.class));

    @Test
    void eachSettingGivesItsTemplate() {
        runner.withPropertyValues("local.enable=true", "local.base-path=target/files")
                .run(context -> assertThat(context).getBean(FileTemplate.class).isInstanceOf(LocalFileTemplate.class));
        // The OSS context gets a full set of settings; the assertion checks only the bean's type.
        runner.withPropertyValues("oss.enable=true", "oss.endpoint=http://localhost:9", "oss.region=us-east-1",
                        "oss.access-key=key", "oss.secret-key=secret", "oss.path-style-access=true")
                .run(context -> assertThat(context).getBean(FileTemplate.class).isInstanceOf(OssTemplate.class));
        // With neither enable flag set, both conditional configurations stay off.
        runner.run(context -> assertThat(context).doesNotHaveBean(FileTemplate.class));
    }

    @Test
    void exampleStoresFilesThroughTheStarter(@TempDir Path dir, CapturedOutput output) throws Exception {
        Path file = Files.write(dir.resolve("note.txt"), "hello".getBytes());
        // Arguments starting with -- become properties; the file path is the one non-option
        // argument the example uploads.
        ExampleApplication.main(new String[]{"--local.enable=true", "--local.base-path=" + dir.resolve("store"), file.toString()});

        // The example prints "storedName link" for each upload, then "key size" for each listed
        // object. The listing line ending in ".txt 5" (the five bytes of "hello") gives the
        // generated stored name.
        String stored = output.getOut().lines().filter(line -> line.endsWith(".txt 5")).findFirst().orElseThrow().split(" ")[0];
        // On the local back end, the link printed after the name is the file's path under base
        // path and bucket.
        assertThat(output.getOut()).contains(stored + " " + dir.resolve("store").resolve("example").resolve(stored));
        assertThat(dir.resolve("store/example").resolve(stored)).hasContent("hello");
    }
}
