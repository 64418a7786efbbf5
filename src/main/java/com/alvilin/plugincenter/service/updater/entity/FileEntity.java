/*
 * Describes one downloadable plugin file read from JSON and manages it on disk. isSupported checks
 * it against the client version and CPU. getHttpDownloadPath or getBtDownloadPath picks a download
 * location under a directory named by md5 and records it in downloadPath. copyToDest checks the
 * downloaded bytes against md5 and writes them to destPath, and deleteDownloadFile removes the
 * cache. downloadPath is the state linking these steps, so a path getter must run before
 * copyToDest or deleteDownloadFile has anything to act on.
 */
package com.alvilin.plugincenter.service.updater.entity;

import android.content.Context;
import android.os.Environment;

import com.google.gson.annotations.SerializedName;
import com.alvilin.base.util.StringUtil;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class FileEntity implements AbstractDownloader.DownloadTask{

	@SerializedName("name")
	private String name;
	
	@SerializedName("version")
	private int version;
	
	@SerializedName("min_client_version")
	private int minClientVersion;
	
	@SerializedName("md5")
	private String md5;
	
	@SerializedName("url")
	private String  url;
	
	@SerializedName("cpu")
	private String cpu;
	
	@SerializedName("magnet")
	private String magnet;
	
	@SerializedName("btDownloadPath")
	private String btDownloadPath;
	
	@SerializedName("downloadPath")
	private String downloadPath;
	
	/**
	 * Transient, so Gson neither writes nor reads these. The back-reference to the owning
	 * PluginItem therefore stays out of saved JSON, which would otherwise recurse from item to
	 * file to item.
	 */
	private transient boolean hasUpdate;
	private transient PluginItem pluginItem;
	
	@SerializedName("destPath")
	private String destPath;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getMinClientVersion() {
		return minClientVersion;
	}
	public void setMinClientVersion(int minClientVersion) {
		this.minClientVersion = minClientVersion;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getCpu() {
		return cpu;
	}
	
	public void setCpu(String cpu) {
		this.cpu = cpu;
	}
	
	public String getMagnet() {
		return magnet;
	}
	public void setMagnet(String magnet) {
		this.magnet = magnet;
	}
	public String getDownloadPath() {
		return downloadPath;
	}
	
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	
	public String getDestPath() {
		return destPath;
	}
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	public boolean hasUpdate(){
		return hasUpdate;
	}
	public void setUpdate(boolean hasUpdate){
		this.hasUpdate = hasUpdate;
	}
	
	/**
	 * The CPU test runs only when the client version code is at least minClientVersion; with
	 * minClientVersion 5 and client 4 this returns false without looking at cpu.
	 */
	public boolean isSupported(){
		boolean clientSupported, cpuSupported;
		clientSupported = AbstractUpdater.getClientVersionCode() >= minClientVersion;
		if(clientSupported){
			cpuSupported = cpuSupported();
		}else{
			cpuSupported = false;
		}
		return clientSupported && cpuSupported;
	}
	
	/**
	 * A null or blank cpu means any platform. Otherwise cpu is matched by case-insensitive
	 * substring: "all", or "arm"/"x86" matching the running platform, lets the file through, and a
	 * NEON marker can then narrow that.
	 */
	private boolean cpuSupported(){
		if(cpu == null || cpu.trim().isEmpty()){
			return true;
		}
		if(containsIgnoreCase(cpu, "all")
				//arm
				|| (containsIgnoreCase(cpu, "arm") && AbstractUpdater.isArmPlatform())
				|| (containsIgnoreCase(cpu, "x86") && AbstractUpdater.isX86Platform())  
				){
			try {
				// "noneon" also contains "neon", so it is tested inside this branch. "arm_noneon"
				// on a NEON device gives false, "arm_neon" gives hasNEON(), and plain "arm" skips
				// both and gives true. If the NEON probe throws, the file counts as supported.
				if(containsIgnoreCase(cpu, "neon")){
					if(containsIgnoreCase(cpu, "noneon")){
						return AbstractUpdater.hasNEON() ? false : true;
					}else{
						return AbstractUpdater.hasNEON();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean containsIgnoreCase(String str, String subString){
		return str.toLowerCase().contains(subString.toLowerCase());
	}
	
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The separator is appended
	 * so base "/d/http" does not accept "/d/httpx/a"; a child equal to base is rejected.
	 */
	private static boolean isInside(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	
	
	private static final int SIZE_1MB = 1048576;
	
	/**
	 * Builds <dir>/<md5>/<name>, adding ".gz" when url ends in "gz", creates the directories and
	 * stores the result in downloadPath. It uses external storage under the package name when
	 * AbstractUpdater.isSDCardAvailable(SIZE_1MB) agrees, else the private "http" dir. Returns
	 * null if md5 or name would leave its parent, or on any error.
	 */
	public String getHttpDownloadPath(Context context){
		try {
			if(AbstractUpdater.isSDCardAvailable(SIZE_1MB)){
				File packageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
						+ File.separator + context.getPackageName());
				if(null !=packageDir && !packageDir.exists()){
					packageDir.mkdir();
				}
				File httpDir = new File(packageDir,"http");
				
				if(null != httpDir && !httpDir.exists()){
					httpDir.mkdir();
				}
				
				File file = new File(httpDir, md5);
				// md5 comes from the config, so a value such as "../x" is refused here before any
				// directory is created.
				if(!isInside(httpDir, file)){
					return null;
				}
				if(null != file && !file.exists()){
					file.mkdir();
				}
				String path = file.getAbsolutePath() + File.separator + name;
				//gzip
				if(url != null && url.endsWith("gz")){
					path += ".gz";
				}
				if(!isInside(file, new File(path))){
					return null;
				}
				downloadPath = path;
				return downloadPath;
			}
			
			//internal path
			File internalDir = context.getDir("http", Context.MODE_PRIVATE);
			File internalFile = new File(internalDir.getAbsolutePath(), md5);
			if(!isInside(internalDir, internalFile)){
				return null;
			}
			if(null != internalFile && !internalFile.exists()){
				internalFile.mkdir();
			}
			String internalPath = internalFile.getAbsolutePath() + File.separator + name;
			if(url != null && url.endsWith("gz")){
				internalPath += ".gz";
			}
			if(!isInside(internalFile, new File(internalPath))){
				return null;
			}
			downloadPath = internalPath;
			return downloadPath;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns a directory per md5 rather than a file, for a torrent download to fill. A stored
	 * btDownloadPath is reused as is; otherwise the chosen directory is stored in both
	 * btDownloadPath and downloadPath.
	 */
	public String getBtDownloadPath(Context context){
		try {
			if(StringUtil.isNotEmpty(btDownloadPath)){
				downloadPath = btDownloadPath;
				return btDownloadPath;
			}
			//外置sd卡可用
			if(AbstractUpdater.isSDCardAvailable(SIZE_1MB)){
				File packageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
						+ File.separator + context.getPackageName());
				if(null !=packageDir && !packageDir.exists()){
					packageDir.mkdir();
				}
				File btdir = new File(packageDir,"bts");
				
				if(null != btdir && !btdir.exists()){
					btdir.mkdir();
				}
				
				File file = new File(btdir, md5);
				if(!isInside(btdir, file)){
					return null;
				}
				if(null != file && !file.exists()){
					file.mkdir();
				}
				downloadPath = file.getAbsolutePath();
				btDownloadPath = file.getAbsolutePath();
				return downloadPath;
			}
			
			//internal path
			File btsDir = context.getDir("bts", Context.MODE_PRIVATE);
			File internalFile = new File(btsDir.getAbsolutePath(), md5);
			if(!isInside(btsDir, internalFile)){
				return null;
			}
			if(null != internalFile && !internalFile.exists()){
				internalFile.mkdir();
			}
			downloadPath = internalFile.getAbsolutePath();
			btDownloadPath = downloadPath;
			return downloadPath;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * If destPath already holds a file whose MD5 equals md5, nothing happens. If it holds anything
	 * else, the copy goes to destPath + ".back" and the existing file stays. For gzip sources md5
	 * is checked against the decompressed bytes, so it describes the final file.
	 */
	public void copyToDest(){
		try {
			if(destPath == null || destPath.isEmpty()){
				return;
			}
			File dest = new File(destPath);
			if(dest.exists()){
				String currentMD5 = AbstractUpdater.getMD5StringOfFile(dest);
				if(currentMD5.equalsIgnoreCase(md5)){
					return;
				}else{
					dest = new File(getDestPath()+".back");
				}
			}
			if(downloadPath == null || downloadPath.isEmpty()){
				return;
			}
			File srcFile = new File(downloadPath);
			// A directory comes from getBtDownloadPath; each regular file in it is checked against
			// md5, and the first gzip match is unpacked to dest.
			if(srcFile != null && srcFile.isDirectory()){
				File[] files = srcFile.listFiles();
				if(files != null && files.length > 0){
					for (File file : files) {
						if(file != null && file.exists() && !file.isDirectory()){
							if(file.getName().endsWith("gz") 
									&& md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(file))))){
								// A fresh stream is opened for the copy because computing the MD5
								// consumed the first one.
								AbstractUpdater.copy(new GZIPInputStream(new FileInputStream(file)), new FileOutputStream(dest));
								break;
							}else if(!file.getName().endsWith("gz") && md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(new FileInputStream(file)))){
								AbstractUpdater.copy(new FileInputStream(file), new FileOutputStream(dest));
							}
						}
					}
				}
			}else if(srcFile != null && srcFile.exists()){
				try {
					// A single file counts as gzip by its path suffix, which matches the ".gz"
					// that getHttpDownloadPath appends.
					if(downloadPath.endsWith("gz")){
						InputStream is = new GZIPInputStream(new FileInputStream(srcFile));
						if(null != is && md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(is))){
							AbstractUpdater.copy(new GZIPInputStream(new FileInputStream(srcFile)), new FileOutputStream(dest));
						}
					}else{
						InputStream is = new FileInputStream(srcFile);
						if(null != is && md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(is))){
							AbstractUpdater.copy(new FileInputStream(srcFile), new FileOutputStream(dest));
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes whatever downloadPath names, a single file or a whole torrent directory.
	 */
	public void deleteDownloadFile(){
		if(downloadPath == null || downloadPath.trim().isEmpty()){
			return;
		}
		File file = new File(downloadPath);
		deleteDirsAndFiles(file);
	}

	/**
	 * Torrent download is offered only when magnet starts with the "magnet:" scheme.
	 */
	public boolean supportBt(){
		return magnet == null ? false : magnet.startsWith("magnet:");
	}

	public void setPluginItem(PluginItem pluginItem) {
		this.pluginItem = pluginItem;
	}

	public PluginItem getPluginItem() {
		return pluginItem;
	}
	
	/**
	 * Depth-first, because File.delete fails on a non-empty directory, so children must go before
	 * their parent.
	 */
	private void deleteDirsAndFiles(File f) {
		try {
			if(f == null || !f.exists()){
				return;
			}

			if (f.isFile()) {
				f.delete();
			} else if (f.isDirectory()) {
				File[] childs = f.listFiles();
				if (childs == null || childs.length == 0) {
					f.delete();
					return;
				}
				for (File child : childs) {
					deleteDirsAndFiles(child);
				}
				f.delete();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
