/*
 * Exercises the local-disk FileTemplate as the auto-configuration builds it. Each test runs in a
 * fresh context whose base path is a JUnit temporary directory, so buckets map to directories
 * under it and objects to files in them. The tests cover bucket lifecycle, renamed storage and
 * read-back, download into a servlet response, file links, listing relative to the bucket, and
 * refusal of names that resolve outside the base path.
 */
package com.md.local;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.md.FileAutoConfiguration;
import com.md.core.FileTemplate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Object;

class LocalFileTemplateTest {

    @TempDir
    Path base;

    /**
     * Unlike java.util.function.Consumer, this may throw checked exceptions, so test bodies can
     * use streams and Files directly.
     */
    interface TemplateConsumer {
        void accept(FileTemplate template) throws Exception;
    }

    /**
     * Each call builds and closes its own context, and the template is looked up by the
     * FileTemplate type.
     */
    void run(TemplateConsumer test) {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(FileAutoConfiguration.class))
                .withPropertyValues("local.enable=true", "local.base-path=" + base)
                .run(context -> test.accept(context.getBean(FileTemplate.class)));
    }

    static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void createsListsAndRemovesBuckets() {
        run(template -> {
            template.createBucket("docs");
            template.putObject("docs", "a.txt", bytes("a"));
            // After one file is stored, getAllBuckets lists exactly the one directory;
            // removeBucket then deletes it although it still holds a.txt.
            assertThat(template.getAllBuckets()).extracting(Bucket::name).containsExactly("docs");
            template.removeBucket("docs");
            assertThat(template.getAllBuckets()).isEmpty();
        });
    }

    @Test
    void storesUnderNewNameAndReadsBack() {
        run(template -> {
            // No createBucket precedes this, so putObject must work on a bucket directory that
            // does not yet exist.
            String name = template.putObject("docs", "report.txt", bytes("content"));
            // The stored name differs from the given one but keeps its .txt extension.
            assertThat(name).isNotEqualTo("report.txt").endsWith(".txt");
            try (InputStream in = template.getObject("docs", name)) {
                assertThat(in).hasContent("content");
            }
            // A bucket containing a slash nests a directory; the three-argument getObject joins
            // bucket, folder and name back into that path.
            String nested = template.putObject("docs/img", "a.png", bytes("png"));
            try (InputStream in = template.getObject("docs", "img", nested)) {
                assertThat(in).hasContent("png");
            }
        });
    }

    @Test
    void downloadsIntoResponse() {
        run(template -> {
            String name = template.putObject("docs", "a.txt", bytes("download me"));
            MockHttpServletResponse response = new MockHttpServletResponse();
            template.downloadFileByFileName(name, "docs", response);
            assertThat(response.getContentAsString()).isEqualTo("download me");
            // The expected header carries the stored name both quoted and in filename* form; a
            // plain ASCII name appears unencoded in both.
            assertThat(response.getHeader("Content-disposition")).isEqualTo("attachment;filename=\"" + name + "\";filename*=utf-8''" + name);
        });
    }

    @Test
    void linksToTheFileAndRemovesIt() {
        run(template -> {
            String name = template.putObject("docs", "a.txt", bytes("x"));
            // The returned link is read as a filesystem path, and the file it names holds the
            // stored bytes.
            assertThat(Paths.get(template.getObjectURL("docs", name, 1))).hasContent("x");
            template.removeObject("docs", name);
            assertThat(base.resolve("docs").resolve(name)).doesNotExist();
        });
    }

    @Test
    void listsByPrefixRelativeToBucket() {
        run(template -> {
            // These files are written straight to disk, bypassing putObject, so their names stay
            // exactly as given.
            Files.createDirectories(base.resolve("docs/sub"));
            Files.write(base.resolve("docs/sub/report-1.txt"), "1".getBytes());
            Files.write(base.resolve("docs/report-2.txt"), "2".getBytes());
            Files.write(base.resolve("docs/other.txt"), "3".getBytes());
            // The recursive match is on file names at any depth, while keys stay relative to the
            // bucket: "report" matches sub/report-1.txt.
            assertThat(template.getAllObjectsByPrefix("docs", "report", true)).extracting(S3Object::key)
                    .containsExactlyInAnyOrder("sub/report-1.txt", "report-2.txt");
            // Non-recursive listing returns direct children only, so the sub directory appears as
            // one key.
            assertThat(template.getAllObjectsByPrefix("docs", "", false)).extracting(S3Object::key)
                    .containsExactlyInAnyOrder("sub", "report-2.txt", "other.txt");
        });
    }

    @Test
    void refusesNamesOutsideBasePath() {
        run(template -> {
            // "../outside" would resolve to a sibling of the base path and must be refused before
            // anything is created.
            assertThatThrownBy(() -> template.createBucket("../outside")).isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> template.getObject("docs", "../../secret.txt")).isInstanceOf(IllegalArgumentException.class);
            // ".." would resolve to the base path's parent.
            assertThatThrownBy(() -> template.removeBucket("..")).isInstanceOf(IllegalArgumentException.class);
            template.createBucket("docs");
            // An empty name resolves to the base path itself; refusing it keeps removeBucket from
            // deleting every bucket, as the check on docs below confirms.
            assertThatThrownBy(() -> template.removeBucket("")).isInstanceOf(IllegalArgumentException.class);
            assertThat(base.resolve("docs")).isDirectory();
            // This is where createBucket("../outside") would have made its directory.
            assertThat(base.getParent().resolve("outside")).doesNotExist();
        });
    }
}
