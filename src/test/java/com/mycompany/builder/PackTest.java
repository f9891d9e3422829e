/*
 * Tests that ApkBuilder.pack and SpeedyZipper.pack turn a folder into a zip archive and return
 * null on success or a message string on failure. packAndCheck builds a fixed source tree with
 * makeSource, runs a packer into a fresh temp folder, and checks that every file comes back byte
 * for byte with no extra entries. The tests then compare compression methods and levels between
 * the two packers, and check that both give the same error text for bad paths. Each test works
 * only inside its own tmp folder.
 */
package com.mycompany.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackTest {

    /**
     * JUnit injects a new empty directory for each test method, so the tests never see each
     * other's files.
     */
    @TempDir
    Path tmp;

    /** Makes the test folder and returns each file's entry name with its content. */
    private Map<String, byte[]> makeSource(Path src) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        files.put("AndroidManifest.xml", "<manifest/>".getBytes(StandardCharsets.UTF_8));
        files.put("res/drawable/icon.png", new byte[] {1, 2, 3, 4, 5});
        files.put("resources.arsc", "top arsc".getBytes(StandardCharsets.UTF_8));
        // A nested resources.arsc checks that the stored-entry rule matches any path ending in
        // that name, not only the top-level file.
        files.put("res/values/resources.arsc", "nested arsc data".getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Path p = src.resolve(e.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, e.getValue());
        }
        // An empty directory holds no file, so the key-set check in packAndCheck fails if a packer
        // writes a directory entry for it.
        Files.createDirectories(src.resolve("assets/empty"));
        return files;
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buffer = new byte[4096];
            int len;
            // Reads until the stream returns -1, so entries larger than the 4096-byte buffer are
            // collected in several chunks.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return out.toByteArray();
    }

    /** Packs the test folder and checks names and contents; returns each entry's method. */
    private Map<String, Integer> packAndCheck(BiFunction<String, String, String> packer) throws IOException {
        Map<String, byte[]> files = makeSource(tmp.resolve("src"));
        File apk = tmp.resolve("out/app.apk").toFile();
        // The out folder does not exist yet, so a packer must create the parent directories before
        // it can return null.
        assertNull(packer.apply(tmp.resolve("src").toString(), apk.getPath()));

        Map<String, Integer> methods = new HashMap<>();
        try (ZipFile zip = new ZipFile(apk)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = read(zip, entry);
                // An entry whose name is not among the source files gets null from files.get,
                // which fails this assertion.
                assertArrayEquals(files.get(entry.getName()), data, entry.getName());
                methods.put(entry.getName(), entry.getMethod());
                // A stored entry must carry its CRC and sizes, and with no compression its
                // compressed size equals its raw size.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    assertEquals(crc.getValue(), entry.getCrc());
                    assertEquals(data.length, entry.getSize());
                    assertEquals(data.length, entry.getCompressedSize());
                }
            }
        }
        // Together with the check above, this shows that the entry names are exactly the source
        // file names, with nothing missing and nothing extra.
        assertEquals(files.keySet(), methods.keySet());
        return methods;
    }

    @Test
    void apkBuilderStoresResourcesArscAndDeflatesTheRest() throws IOException {
        Map<String, Integer> methods = packAndCheck(ApkBuilder::pack);
        for (Map.Entry<String, Integer> e : methods.entrySet()) {
            // For example, res/values/resources.arsc must be STORED and res/drawable/icon.png must
            // be DEFLATED.
            int expected = e.getKey().endsWith("resources.arsc") ? ZipEntry.STORED : ZipEntry.DEFLATED;
            assertEquals(expected, (int) e.getValue(), e.getKey());
        }
    }

    @Test
    void speedyZipperDeflatesEverything() throws IOException {
        Map<String, Integer> methods = packAndCheck(SpeedyZipper::pack);
        assertEquals(Collections.singleton(ZipEntry.DEFLATED), new HashSet<>(methods.values()));
    }

    private static int deflatedSize(byte[] data, int level) {
        // With nowrap set to true, the Deflater writes raw deflate data without the zlib header
        // and trailer, which is the form a zip entry's compressed size counts.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        // Only the byte count matters here, so each pass may overwrite the buffer.
        byte[] buffer = new byte[data.length + 1024];
        int size = 0;
        while (!deflater.finished()) {
            size += deflater.deflate(buffer);
        }
        deflater.end();
        return size;
    }

    private long packedSize(BiFunction<String, String, String> packer, String name) throws IOException {
        File apk = tmp.resolve(name + ".apk").toFile();
        assertNull(packer.apply(tmp.resolve("text").toString(), apk.getPath()));
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getEntry("data.txt").getCompressedSize();
        }
    }

    @Test
    void eachPackerDeflatesAtItsOwnLevel() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            text.append("line ").append(i * 7919 % 1000).append(" of the file ").append(i % 13).append('\n');
        }
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(tmp.resolve("text"));
        Files.write(tmp.resolve("text/data.txt"), data);

        int fast = deflatedSize(data, Deflater.BEST_SPEED);
        int standard = deflatedSize(data, Deflater.DEFAULT_COMPRESSION);
        // If both levels gave the same size, the two assertions below could not tell which level
        // each packer used.
        assertNotEquals(fast, standard, "the sample must tell the two levels apart");
        assertEquals(standard, packedSize(ApkBuilder::pack, "default"));
        assertEquals(fast, packedSize(SpeedyZipper::pack, "fast"));
    }

    @Test
    void errorsAreReturnedAsMessages() throws IOException {
        Path file = Files.write(tmp.resolve("plain.txt"), new byte[] {1});
        Path src = Files.createDirectories(tmp.resolve("src"));
        String missing = tmp.resolve("missing").toString();
        // No folder can be created under a regular file, so a packer cannot make this parent.
        File blockedParent = file.resolve("sub").toFile();
        for (BiFunction<String, String, String> packer : Arrays.<BiFunction<String, String, String>>asList(
                ApkBuilder::pack, SpeedyZipper::pack)) {
            assertEquals("错误: 源文件夹不存在 -> " + missing, packer.apply(missing, tmp.resolve("a.apk").toString()));
            assertEquals("错误: 源路径不是文件夹 -> " + file, packer.apply(file.toString(), tmp.resolve("a.apk").toString()));
            assertEquals("错误: 无法创建目标目录 -> " + blockedParent.getAbsolutePath(),
                    packer.apply(src.toString(), new File(blockedParent, "a.apk").getPath()));
            // Using the source folder as the output path makes opening the output fail, and the
            // message starts with the exception's simple name.
            String failed = packer.apply(src.toString(), src.toString());
            assertTrue(failed.startsWith("打包时发生致命错误: FileNotFoundException - "), failed);
            if (new File("/dev/full").exists()) {
                // A full disk makes the final close fail while the central directory is written.
                String full = packer.apply(src.toString(), "/dev/full");
                // String.valueOf turns a null result into "null", so the assertion fails with a
                // message instead of a NullPointerException.
                assertTrue(String.valueOf(full).startsWith("打包时发生致命错误: IOException - "), full);
            }
        }
    }
}
