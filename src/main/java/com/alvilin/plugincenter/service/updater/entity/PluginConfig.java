/*
 * Parses the plugin config JSON into PluginItems keyed by name and runs each through match, so
 * only supported, well-placed files remain. It then compares them with the per-plugin JSON that
 * PluginItem.save stored in the "plugin_info" preferences to list plugins needing an update.
 */
package com.alvilin.plugincenter.service.updater.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginConfig {
	private static final String TAG = "PluginConfig";
	private Map<String, PluginItem> configs;
	
	public PluginConfig(Context context,String pluginContent, String configDirName) {
		try{
			Gson gson = new Gson();
			List<PluginItem>plugins = gson.fromJson(pluginContent, 
					new TypeToken<List<PluginItem>>() {}.getType());
			// On empty input or a parse error configs stays null, and getItem and getUpdateItems
			// then return null. Items sharing a name: the later one replaces the earlier.
			if(plugins == null || plugins.isEmpty()){
				return;
			}
			configs = new HashMap<String, PluginItem>();
			for (PluginItem plugin:plugins) {
				if(plugin == null){
					continue;
				}
				plugin.match(context, configDirName);
				configs.put(plugin.getName(), plugin);
			}
		}catch (Throwable e) {
			Log.d(TAG, "Error occured while parsing PluginConfig");
		}
	}
	
	public PluginItem getItem(String name){
		if(configs == null || configs.isEmpty()){
			return null;
		}
		return configs.get(name);
	}

	@Override
	public String toString() {
		return "PluginConfig [configs=" + configs + "]";
	}
	
	public List<PluginItem> getUpdateItems(Context context){
		if(configs == null || configs.isEmpty()){
			return null;
		}
		
		List<PluginItem> updateItems = new ArrayList<PluginItem>();
		SharedPreferences sp = context.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS);
		for(PluginItem item : configs.values()){
			if(item == null || sp == null){
				continue;
			}
			// A plugin never saved yields "", which Gson parses to null, so checkUpdate flags
			// every file of that plugin.
			String infoStr = sp.getString(item.getName(), "");
			try{
				Gson gson = new Gson();
				PluginItem localItem = gson.fromJson(infoStr, PluginItem.class);
				item.checkUpdate(localItem);
				if(item.hasUpdate()){
					updateItems.add(item);
				}
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return updateItems;
	}
}
