/*
 * Holds one plugin from the config: name, properties, priority and file list. match narrows the
 * list to files this device supports, gives each a destination inside an app-private directory and
 * keeps one file per name. checkUpdate then compares versions with a saved local copy, flagging
 * new files and deleting caches of dropped ones. save stores the item as JSON under its name for
 * the next comparison.
 */
package com.alvilin.plugincenter.service.updater.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//配置文件中的一项
public class PluginItem implements Comparable<PluginItem>{
	@SerializedName("name") 
	private String name;
	@SerializedName("properties") 
	private Map<String,String> properties;
	@SerializedName("file_list")
	private List<FileEntity> fileList;
	@SerializedName("priority")
	private int priority;
	
	/**
	 * Drops entities whose given or default destPath ("<dir>/<name>") lies outside the dirName
	 * directory, and links each kept entity back to this item.
	 */
	public void match(Context context, String dirName){
		try {
			Map<String, FileEntity> map = new HashMap<String, FileEntity>();
			if(fileList == null || fileList.isEmpty()){
				return;
			}
			for (FileEntity entity : fileList) {
				if(entity == null){
					continue;
				}
				if(!entity.isSupported()){
					continue;
				}
				File dir = context.getDir(dirName, Context.MODE_PRIVATE);
				if(entity.getDestPath() == null || entity.getDestPath().trim().isEmpty()){
					String destPath = dir.getAbsolutePath() + File.separator + entity.getName();
					if(!isInside(dir, new File(destPath))){
						continue;
					}
					entity.setDestPath(destPath);
				}else if(!isInside(dir, new File(entity.getDestPath()))){
					continue;
				}
				entity.setPluginItem(this);
				String name = entity.getName();
				// Duplicates by name keep the higher minClientVersion, and on a tie the later
				// entry. Unsupported entries were already skipped, so this keeps the most
				// demanding file the client can still run.
				if(map.containsKey(name)){
					FileEntity oldEntity = map.get(name);
					map.put(name, getNewer(oldEntity, entity));
				}else{
					map.put(name, entity);
				}
			}
			// Rebuilt from the map's values, so the original list order is not kept.
			fileList = new ArrayList<FileEntity>(map.values());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String,String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String,String> properties) {
		this.properties = properties;
	}
	
	public List<FileEntity> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileEntity> fileList) {
		this.fileList = fileList;
	}
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getProperty(String key){
		if(properties == null || properties.isEmpty()){
			return null;
		}
		return properties.get(key);
	}
	
	private static boolean isInside(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	private FileEntity getNewer(FileEntity entity1, FileEntity entity2){
		if(entity1 == null){
			return entity2;
		}
		
		if(entity2 == null){
			return entity1;
		}
		
		if(entity1.getMinClientVersion() > entity2.getMinClientVersion()){
			return entity1;
		}
		
		return entity2;
	}

	@Override
	public String toString() {
		return "ConfigItem [name=" + name + ", properties=" + properties + ", fileList="
				+ fileList + "]";
	}
	
	//检查是否需要更新 && 删除不用了的标注
	public void checkUpdate(PluginItem localItem){
		// Local entries are removed from the map as they match, so afterwards it holds only files
		// the saved copy had but the config no longer lists. A file is flagged when it is new or
		// its version exceeds the local one: remote 4 against local 3 flags it, 3 against 3 does
		// not.
		try {
			if(fileList == null || fileList.isEmpty()){
				return;
			}
			HashMap<String, FileEntity> localFileMap = new HashMap<String, FileEntity>();
			if(localItem != null && localItem.getFileList() != null){
				for (FileEntity file : localItem.getFileList()) {
					localFileMap.put(file.getName(), file);
				}
			}
			//检查更新
			for (FileEntity file : fileList) {
				if(file == null){
					continue;
				}
				FileEntity localFile = localFileMap.remove(file.getName());
				if(localFile != null){
					//版本没有变化
					if(file.getVersion() <= localFile.getVersion()){
						continue;
					}
				}
			
				file.setUpdate(true);
			}

			//删除用不到的
			for(FileEntity entity : localFileMap.values()){
				if(entity == null){
					continue;
				}
				// The saved copy carries downloadPath from its JSON, which is how its cache is
				// found here.
				entity.deleteDownloadFile();//删除下载缓存
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public boolean hasUpdate(){
		if(fileList != null && !fileList.isEmpty()){
			for (FileEntity file : fileList) {
				if(file == null){
					continue;
				}
				if(file.hasUpdate()){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 本地文件信息保存到SharedPreferences
	 */
	public void save(Context context){
		try {
			SharedPreferences sp = context.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS);
			Gson gson = new Gson();
			String json = gson.toJson(this);
			// commit writes synchronously; transient fields such as the update flag are left out
			// of the JSON.
			sp.edit().putString(name, json).commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorts by ascending priority; a null comparand makes this item greater.
	 */
	public int compareTo(PluginItem another){
		if(another == null){
			return 1;
		}
		return priority - another.priority;
	}
	
	public List<FileEntity> getUpdateFileList(){
		List<FileEntity> updateFileList = new ArrayList<FileEntity>();
		if(fileList == null || fileList.isEmpty()){
			return updateFileList;
		}
		
		for(FileEntity fe : fileList){
			if(fe == null){
				continue;
			}
			if(fe.hasUpdate()){
				updateFileList.add(fe);
			}
		}
		return updateFileList;
	}
	
	/**
	 * Returns the first file whose name ends in "jar" or "dex", in the order match left; null when
	 * none.
	 */
	public FileEntity getDexFile(){
		if(fileList == null || fileList.isEmpty()){
			return null;
		}
		for (FileEntity entity : fileList) {
			if(entity == null){
				continue;
			}
			try{
				String name = entity.getName();
				if(name == null){
					continue;
				}
				if(name.endsWith("jar")){
					return entity;
				}else if(name.endsWith("dex")){
					return entity;
				}
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
	
	public FileEntity getSoFile(){
		if(fileList == null || fileList.isEmpty()){
			return null;
		}
		for (FileEntity entity : fileList) {
			if(entity == null){
				continue;
			}
			try{
				String name = entity.getName();
				if(name == null){
					continue;
				}
				// A plain suffix test, so any name ending in "so" qualifies.
				if(name.endsWith("so")){
					return entity;
				}
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
}
