/*
 * Packs a folder tree into a ZIP archive at the output path, returning null on success or a
 * message string on failure. pack checks the source folder, creates the output's parent
 * directories, then opens one ZipOutputStream that processFolder walks depth-first. Each file
 * named resources.arsc goes through addStoredEntry and every other file through addDeflatedEntry.
 * Folders get no entries of their own, so an empty folder leaves nothing in the archive.
 */
package com.mycompany.builder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * APK 打包工具
 *
 * resources.arsc 条目使用存储模式（STORED）添加，其余文件使用压缩（DEFLATED）。
 */
public final class ApkBuilder {

    ApkBuilder() {}
    
    /**
     * 将指定文件夹中的文件打包成 .apk 文件。
     * 注意：resources.arsc 将以存储模式添加。
     *
     * @param sourceFolderPath 要打包的源文件夹路径。
     * @param outputApkPath 生成的 .apk 文件的保存路径。
     * @return 成功时返回 null，失败时返回错误信息字符串。
     */
    public static String pack(String sourceFolderPath, String outputApkPath) {
        File sourceDir = new File(sourceFolderPath);

        // 检查源文件夹是否存在
        if (!sourceDir.exists()) {
            return "错误: 源文件夹不存在 -> " + sourceFolderPath;
        }
        // 检查源路径是否为文件夹
        if (!sourceDir.isDirectory()) {
            return "错误: 源路径不是文件夹 -> " + sourceFolderPath;
        }
        // 检查是否可以读取文件夹内容
        if (sourceDir.listFiles() == null) {
            return "错误: 无法读取源文件夹内容 -> " + sourceFolderPath;
        }

        // 确保目标目录存在
        try {
            // getParentFile is null for a bare name such as out.apk, which is then written
            // relative to the working directory with no folder created.
            File targetParent = new File(outputApkPath).getParentFile();
            if (targetParent != null && !targetParent.exists()) {
                if (!targetParent.mkdirs()) {
                    return "错误: 无法创建目标目录 -> " + targetParent.getAbsolutePath();
                }
            }
        } catch (SecurityException e) {
            return "错误: 安全异常，无权限创建目录 -> " + e.getMessage();
        }

        ZipOutputStream zos = null;
        try {
            // FileOutputStream creates the output file or truncates an existing one.
            FileOutputStream fos = new FileOutputStream(outputApkPath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            // 设置默认压缩级别
            zos.setLevel(Deflater.DEFAULT_COMPRESSION);

            // The empty prefix marks the top level, so its files become entries such as
            // AndroidManifest.xml with no leading folder.
            processFolder(sourceDir, "", zos);

            zos.close();
            // Cleared after a successful close so the finally block does not close again. A failure
            // in that close goes to the catch below and is returned as an error.
            zos = null;
            return null; // 成功
            
        } catch (Exception e) {
            e.printStackTrace();
            return "打包时发生致命错误: " + e.getClass().getSimpleName() + " - " + e.getMessage();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 递归遍历文件夹并添加到ZIP
     */
    private static void processFolder(File folder, String parentPath, ZipOutputStream zos) throws IOException {
        File[] files = folder.listFiles();
        // Entries are written in whatever order listFiles gives, which is not guaranteed to be
        // sorted.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String entryName;
            
            // Top-level entries get no prefix. Deeper ones are joined with '/', as ZIP entry names
            // require on every platform, for example res/icon.png.
            if (parentPath.isEmpty()) {
                entryName = file.getName();
            } else {
                entryName = parentPath + "/" + file.getName();
            }

            if (file.isDirectory()) {
                processFolder(file, entryName, zos);
            } else {
                // 判断是否为 resources.arsc
                if (file.getName().equals("resources.arsc")) {
                    addStoredEntry(zos, entryName, file);
                } else {
                    addDeflatedEntry(zos, entryName, file);
                }
            }
        }
    }

    /**
     * 添加使用压缩（DEFLATED）的文件条目
     */
    private static void addDeflatedEntry(ZipOutputStream zos, String entryName, File file) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        // No method is set, so the stream's default DEFLATED method applies and the size and CRC
        // are written after the data.
        zos.putNextEntry(entry);

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192]; // 8KB 缓冲区
            int len;
            // Copying in fixed 8192-byte chunks keeps memory use flat whatever the file size.
            while ((len = bis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
        }
        
        // closeEntry finishes the compressed data and records the entry's size and CRC.
        zos.closeEntry();
    }

    /**
     * 添加使用存储（STORED）模式的文件条目
     * 适用于 resources.arsc。
     */
    private static void addStoredEntry(ZipOutputStream zos, String entryName, File file) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        // For STORED entries ZipOutputStream requires the size, compressed size and CRC before
        // putNextEntry, so the whole file is read and checksummed first.
        entry.setMethod(ZipEntry.STORED); // 关键：设置为存储模式

        // 先读取整个文件内容到字节数组
        byte[] fileData = readFileToBytes(file);

        // 计算 CRC-32 校验和
        CRC32 crc = new CRC32();
        crc.update(fileData);

        // With no compression, both sizes are equal; a 1000-byte file sets 1000 for each.
        entry.setSize(fileData.length);
        entry.setCompressedSize(fileData.length); // 未压缩，大小相同
        entry.setCrc(crc.getValue());

        zos.putNextEntry(entry);
        zos.write(fileData);
        zos.closeEntry();
    }

    /**
     * 读取文件全部内容到字节数组
     * 用于 STORED 模式
     */
    private static byte[] readFileToBytes(File file) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int size = (int) file.length(); // 假设文件不太大
            byte[] data = new byte[size];
            
            int bytesRead = 0;
            int totalRead = 0;
            // A single read may return fewer bytes than requested, so the loop advances totalRead
            // until size bytes arrive or the stream ends; a 20000-byte file could come as 8192,
            // 8192 and 3616.
            while (totalRead < size && 
                   (bytesRead = bis.read(data, totalRead, size - totalRead)) != -1) {
                totalRead += bytesRead;
            }
            
            return data;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
        }
    }
}
