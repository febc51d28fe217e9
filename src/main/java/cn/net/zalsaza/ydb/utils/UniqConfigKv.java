/*
 * Puts Hadoop Configuration, plain Map and SparkConf behind one get/set interface, KVget. MixKVget
 * wraps one of them and, on a null lookup, falls back to the map returned by
 * Storm_Utils.readYdbConf. Sets always go to the wrapped source only.
 */
package cn.net.zalsaza.ydb.utils;

import backtype.storm.utils.Storm_Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;

public class UniqConfigKv {
	public interface KVget extends ConfigKVget {
	}

	public static class ConfigurationpKVget implements KVget {
		Configuration stormconf = new Configuration();
		
		public Configuration getStormconf() {
			return stormconf;
		}
		public ConfigurationpKVget(Configuration stormconf) {
			// Stores the object returned by HadoopConfClone.clone2Conf. The Map and SparkConf
			// wrappers, by contrast, hold the passed object itself.
			this.stormconf = HadoopConfClone.clone2Conf(stormconf);
		}
		@Override
		public Object get(String key) {
			return stormconf.get(key);
		}
		@Override
		public void set(String k, String v) {
			stormconf.set(k, v);
		}
	}

	public static class HashMapKVget implements KVget {
		Map stormconf = new HashMap();

		public Map getStormconf() {
			return stormconf;
		}
		public HashMapKVget(Map stormconf) {
			this.stormconf = stormconf;
		}

		@Override
		public Object get(String key) {
			return stormconf.get(key);
		}

		@Override
		public void set(String k, String v) {
			// A null value removes the key, so a later get returns null.
			if (v == null) {
				stormconf.remove(k);
			} else {
				stormconf.put(k, v);
			}
		}
	}

	public static class SparkKVget implements KVget {
		final SparkConf stormconf;
		
		public SparkConf getStormconf() {
			return stormconf;
		}
		public SparkKVget(SparkConf stormconf) {
			this.stormconf = stormconf;
		}

		@Override
		public Object get(String key) {
			// Passing a default makes a missing key return null instead of throwing.
			return stormconf.get(key, null);
		}

		@Override
		public void set(String k, String v) {
			stormconf.set(k, v);
		}
	}

	public static class MixKVget implements KVget {
		KVget stormconf;
		/**
		 * Read once per instance, when the field is initialised.
		 */
		Map map = Storm_Utils.readYdbConf();
		
		public KVget getStormconf() {
			return stormconf;
		}
		public MixKVget(Map stormconf) {
			this.stormconf = new HashMapKVget(stormconf);
		}
		public MixKVget(Configuration stormconf) {
			this.stormconf = new ConfigurationpKVget(stormconf);
		}
		public MixKVget(SparkConf stormconf) {
			this.stormconf = new SparkKVget(stormconf);
		}
		
		@Override
		public Object get(String key) {
			// The fallback is used only when the wrapped source returns null.
			Object v = stormconf.get(key);
			if( v==null ){
				return map.get(key);
			}else{
				return v;
			}
		}

		@Override
		public void set(String k, String v) {
			stormconf.set(k, v);
		}
	}

}
