/*
 * Tests OssTemplate over the real S3 wire protocol. One proxy server is shared by all tests,
 * started before them and stopped after them, while each test builds its own Spring context
 * pointed at the proxy's port with matching credentials and path-style addressing. Buckets stay in
 * the server's memory across tests, so each test uses a bucket name of its own. The tests cover
 * bucket lifecycle, generated and exact object names, metadata, connection release, downloads with
 * a non-ASCII name, presigned URLs, paging and prefix listing.
 */
package com.md.oss;

import static org.assertj.core.api.Assertions.assertThat;

import com.md.FileAutoConfiguration;
import com.md.oss.service.OssTemplate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Runs the S3 back end against S3Proxy, started in-process on a free localhost port with an
 * in-memory store and signature checking on.
 */
class OssTemplateTest {

    static S3Proxy s3Proxy;

    interface TemplateConsumer {
        void accept(OssTemplate template) throws Exception;
    }

    @BeforeAll
    static void startS3Proxy() throws Exception {
        // The "transient" jclouds provider keeps blobs in memory only, so nothing outlives the
        // JVM.
        BlobStoreContext store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        s3Proxy = S3Proxy.builder()
                .blobStore(store.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "identity", "credential")
                .endpoint(URI.create("http://localhost:0"))
                .ignoreUnknownHeaders(true)
                .build();
        s3Proxy.start();
    }

    @AfterAll
    static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    void run(TemplateConsumer test) {
        // Path-style access sends requests to localhost:port/bucket rather than to a bucket
        // subdomain of localhost.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(FileAutoConfiguration.class))
                .withPropertyValues("oss.enable=true", "oss.endpoint=http://localhost:" + s3Proxy.getPort(),
                        "oss.region=us-east-1", "oss.access-key=identity", "oss.secret-key=credential",
                        "oss.path-style-access=true")
                .run(context -> test.accept(context.getBean(OssTemplate.class)));
    }

    static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void createsFindsAndRemovesNonEmptyBucket() {
        run(template -> {
            template.createBucket("buckets");
            template.putObject("buckets", "a.txt", bytes("a"));
            assertThat(template.getAllBuckets()).extracting(Bucket::name).contains("buckets");
            assertThat(template.getBucket("buckets")).isPresent();
            // S3 refuses to delete a bucket that still holds objects, so removeBucket succeeding
            // here means it cleared a.txt first.
            template.removeBucket("buckets");
            assertThat(template.getBucket("buckets")).isEmpty();
        });
    }

    @Test
    void storesUnderNewNameAndUnderExactName() {
        run(template -> {
            // No createBucket precedes this, so putObject must work on a bucket that does not
            // exist yet.
            String name = template.putObject("upload", "report.txt", bytes("content"));
            assertThat(name).isNotEqualTo("report.txt").endsWith(".txt");
            try (InputStream in = template.getObject("upload", name)) {
                assertThat(in).hasContent("content");
            }
            // The five-argument form stores under the exact key given, with the stated length 3
            // and content type.
            template.putObject("upload", "img/a.png", bytes("png"), 3, "image/png");
            // The three-argument getObject joins folder and name with a slash into the key
            // img/a.png.
            try (InputStream in = template.getObject("upload", "img", "a.png")) {
                assertThat(in).hasContent("png");
            }
            GetObjectResponse info = template.getObjectInfo("upload", "img/a.png");
            assertThat(info.contentType()).isEqualTo("image/png");
            // Both values come back as they were set; the length matches the 3 passed at upload.
            assertThat(info.contentLength()).isEqualTo(3);
            // More calls than the client's 50 pooled connections: each must give its connection back.
            for (int i = 0; i < 51; i++) {
                template.getObjectInfo("upload", "img/a.png");
            }
        });
    }

    @Test
    void downloadsIntoResponse() {
        run(template -> {
            // 11 is the byte length of "download me"; the non-ASCII name exercises header
            // encoding.
            template.putObject("download", "报告.txt", bytes("download me"), 11, "text/plain");
            MockHttpServletResponse response = new MockHttpServletResponse();
            template.downloadFileByFileName("报告.txt", "download", response);
            assertThat(response.getContentAsString()).isEqualTo("download me");
            // Both filename forms carry the UTF-8 percent-encoding of the name, the plain form
            // inside quotes, with .txt left literal.
            assertThat(response.getHeader("Content-disposition"))
                    .isEqualTo("attachment;filename=\"%E6%8A%A5%E5%91%8A.txt\";filename*=utf-8''%E6%8A%A5%E5%91%8A.txt");
        });
    }

    @Test
    void presignedUrlFetchesTheObject() {
        run(template -> {
            String name = template.putObject("link", "a.txt", bytes("linked"));
            // The presigned link is opened with a plain URL connection that sends no credentials,
            // so only the signature carried in the link authorises the read.
            try (InputStream in = new URL(template.getObjectURL("link", name, 1)).openStream()) {
                assertThat(in).hasContent("linked");
            }
        });
    }

    @Test
    void listsEveryPage() {
        run(template -> {
            // One more key than a listing page holds.
            for (int i = 0; i < 1001; i++) {
                template.putObject("pages", "key-" + i, bytes("x"), 1, "text/plain");
            }
            // All 1001 keys come back, so the listing continues past its first page.
            assertThat(template.getAllObjectsByPrefix("pages", "key-", true)).hasSize(1001);
        });
    }

    @Test
    void listsByPrefixAndRemovesObject() {
        run(template -> {
            template.putObject("list", "docs/a.txt", bytes("a"), 1, "text/plain");
            template.putObject("list", "docs/b.txt", bytes("b"), 1, "text/plain");
            template.putObject("list", "other.txt", bytes("c"), 1, "text/plain");
            // Keys come back whole, including the docs/ prefix, in the lexicographic order
            // containsExactly relies on.
            assertThat(template.getAllObjectsByPrefix("list", "docs/", true)).extracting(S3Object::key)
                    .containsExactly("docs/a.txt", "docs/b.txt");
            // With an empty prefix and no recursion, only top-level objects are returned; the
            // docs/ keys are grouped under a common prefix and left out.
            assertThat(template.getAllObjectsByPrefix("list", "", false)).extracting(S3Object::key)
                    .containsExactly("other.txt");
            template.removeObject("list", "docs/a.txt");
            // After the removal only b.txt remains under docs/.
            assertThat(template.getAllObjectsByPrefix("list", "docs/", true)).extracting(S3Object::key)
                    .containsExactly("docs/b.txt");
        });
    }
}
