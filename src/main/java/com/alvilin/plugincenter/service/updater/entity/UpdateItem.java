/*
 * Gson binds one super-config entry here, and compareTo orders entries by priority.
 */
package com.alvilin.plugincenter.service.updater.entity;

import com.google.gson.annotations.SerializedName;

//总配置文件中的一项：一个插件配置文件
public class UpdateItem implements Comparable<UpdateItem>{
	@SerializedName("name")
	private String name;
	@SerializedName("url")
	private String url;
	@SerializedName("file_save_dir")
	private String fileSaveDir;
	@SerializedName("priority")
	private int priority;
	
	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getFileSaveDir() {
		return fileSaveDir;
	}

	public int compareTo(UpdateItem another){
		if(another == null){
			return 1;
		}
		// For example, priority 0 against 1 gives −1, so lower numbers sort first; any entry sorts
		// after null.
		return priority - another.priority;
	}
}
