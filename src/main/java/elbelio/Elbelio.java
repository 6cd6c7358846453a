/*
 * Splits a jar into two new jars written beside it: one gets class files, directories, all
 * META-INF entries and a rewritten manifest, and the other gets every remaining entry. main reads
 * the arguments, and splitJar checks that at least one resource exists and opens both outputs.
 * splitEntries then routes each entry through rewriteManifest or copyEntry, and both end in
 * writeEntry. Each entry is read fully into memory and written out with a newly computed size and
 * CRC.
 */
package elbelio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

public class Elbelio {

    /**
     * Set only by the -verbose switch; when true, splitEntries prints one line per entry.
     */
    boolean verbose = false;

    // バナー
    private static void printBanner(){
        System.out.println("elbelio - split a jar file into class and resource - ver 0.9.1");
    }

    // 使用法を表示する
    private static void printUsage(){
        printBanner();
        System.out.println("[usage] java -jar elbelio.jar xxxx.jar");
        System.out.println("        options");
        System.out.println("            -verbose     : verbose mode");
    }

    private Elbelio(){
    }

    // コマンドライン引数の処理
    public static void main(String[] args){
        Elbelio elbelio = new Elbelio();

	// 処理対象となるjarファイルのパス
	String jarPath = null;

        // Arguments starting with '-' are switches, and other arguments ending in ".jar" become
        // the target, so the last jar argument wins; any other argument is ignored without a
        // message.
        for(int i=0;i<args.length;i++) {

	    // スイッチ
            if (args[i].charAt(0) == '-') {
		// 詳細表示
                if (args[i].equals("-verbose")){
                    elbelio.verbose = true;
                }
                else {
                    System.err.println("Unknown switch " + args[i] + " ignored.");
                }
            }

	    // *.jarで終わるものはjarファイル
	    else if (args[i].endsWith(".jar")) {
		jarPath = args[i];
	    }
        }

        // Neither handler rethrows: an IOException prints only its message, and other exceptions
        // print their string form.
        try {
	    if (jarPath == null) {
		printUsage();
	    }
	    else {
		elbelio.splitJar(jarPath);
	    }
        }
        catch(IOException ex) {
            System.err.println(ex.getMessage());
        }
        catch(Exception ex) {
            System.err.println(ex);
        }
    }

    private void splitJar(String jarPath) throws IOException {

	File jarFile = new File(jarPath);
	if (!jarFile.exists()) {
	    System.err.println("File not found : " + jarPath);
	    return;
	}

	JarFile jar = new JarFile(jarFile);

	// Stops at the first resource entry, so a jar without resources produces no output files at
	// all.
	boolean isResourceJar = false;
	Enumeration entries = jar.entries();
	while (entries.hasMoreElements()) {
	    ZipEntry entry = (ZipEntry)entries.nextElement();
	    if (isResourceEntry(entry.getName())) {
		isResourceJar = true;
		break;
	    }
	}

	if (!isResourceJar) {
	    System.out.println("Resource not found : " + jarPath);
	    return;
	}	

	//class用のjarファイル生成準備
	String classJarPath = jarPath.substring(0, jarPath.length() - 4) + "_c.jar";
	File classJarFile = new File(classJarPath);
	if (classJarFile.exists()) {
	    classJarFile.delete();
	}
	FileOutputStream classJarFileOutputStream = new FileOutputStream(classJarFile);
	JarOutputStream classJarOutputStream = new JarOutputStream(classJarFileOutputStream);

	//resource用のjarファイル生成準備
	String resourceJarPath = jarPath.substring(0, jarPath.length() - 4) + "_r.jar";
	File resourceJarFile = new File(resourceJarPath);
	if (resourceJarFile.exists()) {
	    resourceJarFile.delete();
	}
	FileOutputStream resourceJarFileOutputStream = new FileOutputStream(resourceJarFile);
	JarOutputStream  resourceJarOutputStream = new JarOutputStream(resourceJarFileOutputStream);

	// 本処理
	splitEntries(jar, classJarOutputStream, resourceJarOutputStream, resourceJarFile.getName());

	jar.close();
	classJarOutputStream.close();
	resourceJarOutputStream.close();
    }

    private void splitEntries(JarFile jarFile, JarOutputStream classJarOutputStream, JarOutputStream resourceJarOutputStream, String resourceJarName) throws IOException {

	Enumeration enumeration = jarFile.entries();
	while(enumeration.hasMoreElements()) {

	    ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();

	    String entryName = zipEntry.getName();

	    //マニフェストの場合
	    if (entryName.equals("META-INF/MANIFEST.MF")) {
		rewriteManifest(jarFile, zipEntry, classJarOutputStream, resourceJarName);
	    }
	    // その他のリソースの場合
	    else if (isResourceEntry(entryName)) {
		copyEntry(jarFile, zipEntry, resourceJarOutputStream);
	    }
	    // それ以外はクラス系
	    else {
		copyEntry(jarFile, zipEntry, classJarOutputStream);
	    }

	    if (verbose) {
		printEntryInfo(zipEntry.getSize(), zipEntry.getCompressedSize(), entryName);
	    }
	}
    }

    private void rewriteManifest(JarFile jarFile, ZipEntry zipEntry, JarOutputStream jarOutputStream, String resourceJarName) throws IOException {

	String name = zipEntry.getName();
	byte[] bytes = readEntryBytes(jarFile, zipEntry);

	String manifest = new String(bytes, "UTF-8");

	boolean alreadyClasspath = false;
	// Splits on "\n" only, so a "\r" from CRLF endings stays at the end of its line;
	// StringTokenizer returns no empty tokens, so consecutive newlines leave no empty string in
	// lines.
	StringTokenizer st = new StringTokenizer(manifest,"\n");
	ArrayList lines = new ArrayList();
	while(st.hasMoreTokens()) {
	    String s = st.nextToken();
	    if (s.startsWith("Class-Path: ")) {
		alreadyClasspath = true;
		// 12 is the length of "Class-Path: ", so "Class-Path: lib/a.jar" becomes "Class-Path:
		// app_r.jar lib/a.jar" and the resource jar is searched first.
		s = "Class-Path: " + resourceJarName + " " + s.substring(12);
	    }
	    lines.add(s);
	}

	manifest = null;
	StringBuffer sb = new StringBuffer();
	// Without an existing Class-Path line, one is placed at the very top, ahead of every original
	// line.
	if (!alreadyClasspath) {
	    sb.append("Class-Path: ");
	    sb.append(resourceJarName);
	    sb.append("\n");
	}

	for(int i=0;i<lines.size();i++) {
	    sb.append((String)lines.get(i));
	    sb.append("\n");
	}

	writeEntry(jarOutputStream, name, sb.toString().getBytes("UTF-8"), zipEntry.getMethod());
    }

    private void copyEntry(JarFile jarFile, ZipEntry zipEntry, JarOutputStream jarOutputStream) throws IOException {
	writeEntry(jarOutputStream, zipEntry.getName(), readEntryBytes(jarFile, zipEntry), zipEntry.getMethod());
    }

    private void writeEntry(JarOutputStream jarOutputStream, String name, byte[] bytes, int method) throws IOException {

	// The compression method is copied from the source entry; a compressed size of -1 leaves that
	// value for the stream to fill in.
	ZipEntry entry = new ZipEntry(name);
	CRC32 crc32 = new CRC32();
	entry.setMethod(method);
	entry.setCompressedSize(-1);

	// Size and CRC are set before putNextEntry because a STORED entry needs both in advance.
	if (bytes == null) {
	    entry.setSize(0);
	    entry.setCrc(0);
	}
	else {
	    entry.setSize(bytes.length);
	    crc32.reset();
	    crc32.update(bytes);
	    entry.setCrc(crc32.getValue());
	}
	jarOutputStream.putNextEntry(entry);

	if (bytes != null) {
	    jarOutputStream.setMethod(method);
	    jarOutputStream.write(bytes);
	}
	
        jarOutputStream.closeEntry();
    }
    
    private byte[] readEntryBytes(JarFile jar, ZipEntry entry) throws IOException {
	// The buffer is sized from the entry's declared uncompressed size, and readFully fills exactly
	// that many bytes or throws.
	byte[]            bin = new byte[(int)entry.getSize()];
	InputStream       is  = jar.getInputStream(entry);
	DataInputStream   in  = new DataInputStream(is);

	in.readFully(bin);
	in.close();
	is.close();

	return bin;
    }

    // resourceは/が終端のフォルダでもないし、.classファイルでもないものとする
    private static boolean isResourceEntry(String entryName) {

	// Directory entries ending in "/", .class files and anything under META-INF count as
	// non-resources, and everything else is a resource.
	if (entryName.startsWith("META-INF/") || entryName.endsWith("/") || entryName.endsWith(".class")) {
	    return false;
	}

	return true;
    }

    private static void printEntryInfo(long size, long compressedSize, String entryName){

	// Compressed size as a truncated percentage of the original, e.g. 2500 of 10000 gives 25; a
	// zero size keeps 0 and avoids dividing by zero.
	int rate = 0;
	if (size != 0) {
	    rate = (int)((100 * compressedSize) / size);
	}

	// Pads the size to 8 characters and the rate to 3 so the columns line up, e.g. size 1234 gets
	// four leading spaces.
	for(int i=Long.toString(size).length();i < 8; i++) {
	    System.out.print(' ');
	}
		
	System.out.print(size);
	System.out.print(' ');	
	
	String ratioStr = Integer.toString(rate);
	for(int i=ratioStr.length();i < 3; i++) {
	    System.out.print(' ');
	}

	System.out.print(ratioStr);
	System.out.print('%');
	System.out.print(' ');
	System.out.println(entryName);
    }
}
