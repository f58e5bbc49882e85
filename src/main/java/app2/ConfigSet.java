/*
 * Keeps one ConfigSet per integer key in a shared Hashtable. Each ConfigSet holds parallel public
 * lists plus enabled and modified flags. Key 0, and every key while multi-config is off, is folded
 * to 1 before lookup, removal or creation, so in that case all callers share a single entry.
 */
package app2;

import java.util.ArrayList;
import java.util.Hashtable;

public class ConfigSet {
	
	public ArrayList<Integer> intIds = new ArrayList<>();
	public ArrayList<String> names = new ArrayList<>();
	public ArrayList<String> values = new ArrayList<>();
	public ArrayList<Integer> intValues = new ArrayList<>();
	public ArrayList<String> strings = new ArrayList<>();
	public ArrayList<String> strings2 = new ArrayList<>();

	public boolean enabled = false;
	public boolean modified = false;
	static ConfigSet DEFAULT = new ConfigSet();
	static Hashtable<Integer, ConfigSet > instances = new Hashtable<>();
	
	/**
	 * When no entry exists, the shared DEFAULT object is returned and nothing is stored, so every
	 * later miss sees changes made to it; getOrCreate is what registers an entry.
	 */
	public static ConfigSet forKey(int configKey) {
		if (configKey==0 || !AppSettings.getInstance().isMultiConfigEnabled())
			configKey = 1;
		ConfigSet cs = instances.get(configKey);
		return cs==null?DEFAULT:cs;
		
	}
	public static void removeKey(int configKey) {
		
		if (instances!=null && instances.size()>0) {
			if (configKey==0 || !AppSettings.getInstance().isMultiConfigEnabled())
				configKey = 1;
			instances.remove(configKey);
		}
	}
	
	/**
	 * Like forKey, this maps every key to 1 when multi-config is disabled, so the entry is created
	 * under the key that forKey reads.
	 */
	public static ConfigSet getOrCreate(int configKey) {
		
		if (configKey==0 || !AppSettings.getInstance().isMultiConfigEnabled())
			configKey = 1; // default
		ConfigSet result = instances.get(configKey);
		if (result!=null)
			return  result;
		
		result  = new ConfigSet();
		instances.put(configKey, result);
		return result;
	}

}
