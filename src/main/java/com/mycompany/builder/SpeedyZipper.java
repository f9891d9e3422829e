package com.mycompany.builder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * APK 打包工具
 * 将文件夹内容打包成标准ZIP格式的APK文件
 */
public final class SpeedyZipper {

    SpeedyZipper() {}
    
    /**
     * 将指定文件夹中的所有内容打包成 .apk 文件。
     * 此方法保留了原始目录结构，并采用了标准的文件夹遍历方式。
     *
     * @param folderPathToCompress 要打包的源文件夹路径
     * @param apkOutputPath 生成的 .apk 文件的保存路径
     * @return 如果压缩成功，返回 null；如果失败，返回包含具体错误提示的字符串。
     */
    public static String pack(String folderPathToCompress, String apkOutputPath) {
        File sourceFolder = new File(folderPathToCompress);

        // 1. 检查源文件夹是否存在且有效
        if (!sourceFolder.exists()) {
            return "错误: 源文件夹不存在 -> " + folderPathToCompress;
        }
        if (!sourceFolder.isDirectory()) {
            return "错误: 源路径不是文件夹 -> " + folderPathToCompress;
        }
        if (sourceFolder.listFiles() == null) {
            // Reached when the JDK cannot list the folder, for example when read permission is
            // missing.
            return "错误: 无法读取源文件夹内容 -> " + folderPathToCompress;
        }

        // 2. 检查并处理输出文件路径的父目录
        try {
            File outputApkFile = new File(apkOutputPath);
            File parentDir = outputApkFile.getParentFile();
            // A bare file name has no parent, so nothing is created and the archive is written to
            // the working directory.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    return "错误: 无法创建目标目录 -> " + parentDir.getAbsolutePath();
                }
            }
        } catch (SecurityException e) {
            return "错误: 安全异常，无权限创建目录 -> " + e.getMessage();
        }

        // 3. 开始压缩
        ZipOutputStream zos = null;
        try {
            FileOutputStream fos = new FileOutputStream(apkOutputPath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Every entry here is deflated at BEST_SPEED, level 1. Unlike ApkBuilder,
            // resources.arsc gets no stored entry.
            zos = new ZipOutputStream(bos);
            
            // 设置压缩级别为快速压缩（1-9，1最快，9最高压缩率）
            zos.setLevel(Deflater.BEST_SPEED);

            // Starting with an empty prefix makes entry names relative to the source folder,
            // without the folder's own name.
            processFolder(sourceFolder, "", zos);

            // A failure in this close goes to the catch below and is returned as an error.
            zos.close();
            zos = null; // 标记为已关闭
            return null; // 压缩成功
            
        } catch (Exception e) {
            // 捕获所有可能的异常
            e.printStackTrace();
            
            // 构建详细的错误信息
            return "打包时发生致命错误: " + e.getClass().getSimpleName() + " - " + e.getMessage();
        } finally {
            // 尝试清理资源（如果zos还打开）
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
     * 递归地遍历文件夹并将其内容写入ZIP文件。
     *
     * @param folder 要处理的当前文件夹
     * @param parentFolder 当前文件夹在ZIP包中的父路径
     * @param zos ZIP输出流
     * @throws IOException 如果发生I/O错误
     */
    private static void processFolder(File folder, String parentFolder, ZipOutputStream zos) throws IOException {
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            File currentFile = files[i];
            String entryName;
            // Top-level entries get no prefix. Deeper ones are joined with '/', as ZIP entry names
            // require on every platform.
            if (parentFolder.isEmpty()) {
                entryName = currentFile.getName();
            } else {
                entryName = parentFolder + "/" + currentFile.getName();
            }

            // Folders produce no entry of their own, so an empty folder leaves nothing in the
            // archive.
            if (currentFile.isDirectory()) {
                // 递归处理子文件夹
                processFolder(currentFile, entryName, zos);
            } else {
                // 为文件创建ZipEntry并写入内容
                addEntry(zos, entryName, currentFile);
            }
        }
    }

    /**
     * 添加单个文件条目到ZIP输出流
     * 
     * @param zos ZIP输出流
     * @param entryName 在ZIP包中的名称
     * @param file 要添加的文件
     * @throws IOException 如果发生I/O错误
     */
    private static void addEntry(ZipOutputStream zos, String entryName, File file) throws IOException {
        // With no method set, the stream uses its default DEFLATED and computes size and CRC-32
        // while the data is written.
        ZipEntry zipEntry = new ZipEntry(entryName);
        zos.putNextEntry(zipEntry);

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192]; // 8KB缓冲区
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = bis.read(buffer)) > 0) {
                zos.write(buffer, 0, bytesRead);
            }
        } finally {
            // 确保输入流被关闭
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
        }
        
        zos.closeEntry();
    }
}
