/*
 * A String-to-String map of key=value settings loaded from a file, an InputStream or an array of
 * lines. Every loader reads UTF-8 text into lines and passes them to init(String[]), which does
 * the parsing. Typed getters parse values through StringUtils and fall back to defaults. Only
 * instances made by openWrite may be saved back to their file. The nested Setting class turns
 * dotted keys into nested HZHMaps for an object, and flattens an object back into dotted keys.
 */
package com.telnevan;

import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHWrapper;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * 基于map的配置项
 *
 *
 */
public class Options extends HashMap<String, String> {

	private static final long serialVersionUID = 9204363374100179916L;

	protected Options() {

	}

	/**
	 * Path recorded by init(String) and used by save. openWrite is the only way writable becomes
	 * true, and it always goes through this path.
	 */
	private String file;

	private boolean writable = false;

	protected Options(String file) {
		init(file);
	}

	protected void init(String file) {
		this.file = file;
		File f = new File(file);
		// A missing file is not an error. The map stays empty but keeps the path, so openWrite on
		// a new file can still save it later.
		if (!f.exists()) {
			return;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			List<String> lines = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			String[] arr = new String[lines.size()];
			init(lines.toArray(arr));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected Options(InputStream is) {
		init(is);
	}

	protected void init(InputStream is) {
		// Closing the BufferedReader also closes the caller's stream.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
			String line;
			List<String> lines = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			String[] arr = new String[lines.size()];
			init(lines.toArray(arr));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected Options(String[] lines) {
		init(lines);
	}

	protected void init(String[] lines) {
		for (String line : lines) {
			// Lines starting with '[' are skipped so section headers never become keys; a line
			// without '=' or with nothing after it is stored with value "1".
			if (!line.startsWith("[")) {
				// The line is split at the first '=' only and nothing is trimmed. For example, "a
				// = b=c" gives key "a " and value " b=c". A later line with the same key
				// overwrites an earlier one.
				String[] keyValue = line.split("=", 2);
				String v = keyValue.length > 1 && !keyValue[1].isEmpty() ? keyValue[1] : "1";
				put(keyValue[0], v);
			}
		}
	}

	/**
	 * Loads the file as open does, then marks the result writable so that save is allowed.
	 */
	public static Options openWrite(String file) {
		Options s = Options.open(file);
		s.writable = true;
		return s;
	}

	public static Options empty() {
		return new Options();
	}

	public static Options open(String file) {
		return new Options(file);
	}

	public static Options create(String[] lines) {
		return new Options(lines);
	}

	public static Options open(InputStream is) {
		return new Options(is);
	}

	public void update(String key, String value) {
		put(key, value);
	}

	/**
	 * Copies every entry of arg into this map, so arg's values win on duplicate keys.
	 */
	public void combine(Options arg) {
		for (Entry<String, String> kv : arg.entrySet()) {
			put(kv.getKey(), kv.getValue());
		}
	}

	/**
	 * Rewrites the whole file with one key=value line per entry, in HashMap iteration order, and
	 * creates missing parent directories first.
	 */
	public void save() throws IOException {
		if (!writable) {
			throw new IOException("this options is not writable");
		}
		File f = new File(this.file);
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(f);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		for (Entry<String, String> k : this.entrySet()) {
			bw.write(k.getKey() + "=" + k.getValue());
			bw.newLine();
		}
		bw.close();
	}

	public String getValue(String key) {
		return get(key);
	}

	/**
	 * The default applies only when the key is absent, not when the stored value is empty.
	 */
	public String getValue(String key, String defaultValue) {
		String result = get(key);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	public Boolean hasValue(String key) {
		return containsKey(key);
	}

	/**
	 * Each typed getter hands the raw string and its default to StringUtils. The one-argument
	 * forms default to 0, false or null.
	 */
	public double getDouble(String key) {
		return getDouble(key, 0d);
	}

	public double getDouble(String key, double defaultValue) {
		return StringUtils.getDouble(getValue(key), defaultValue);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		return StringUtils.getInt(getValue(key), defaultValue);
	}

	public long getLong(String key) {
		return getLong(key, 0);
	}

	public long getLong(String key, long defaultValue) {
		return StringUtils.getLong(getValue(key), defaultValue);
	}

	public Date getDate(String key) {
		return getDate(key, null);
	}

	public Date getDate(String key, Date defaultValue) {
		return StringUtils.getDate(getValue(key), defaultValue);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return StringUtils.getBoolean(getValue(key), defaultValue);
	}

	/**
	 * Base for settings objects. load builds a nested HZHMap from the options and passes it with
	 * this object to HZHUtils.fillObject. save goes the other way, through HZHUtils.toMap.
	 */
	public static class Setting {
		public void load(Options options) {
			HZHMap o = new HZHMap();
			options.keySet().forEach(new Consumer<String>() {
				@Override
				public void accept(String key) {
					buildMap(o, key, options.get(key));
				}
			});
			HZHUtils.fillObject(this, o);
		}

		/**
		 * Splits at the first dot and recurses, so "db.pool.size=5" becomes
		 * {db:{pool:{size:"5"}}}. A non-map value already under the first part is replaced by a
		 * new map. A plain "db=x" put after it replaces the map, so which of "db" and "db.host"
		 * survives depends on key iteration order.
		 */
		private void buildMap(HZHMap o, String key, String value) {
			if (key == null) {
				return;
			}
			if (key.contains(".")) {
				String[] skey = key.split("\\.", 2);
				ICoder m = o.get(skey[0]);
				if (m == null || !(m instanceof HZHMap)) {
					m = new HZHMap();
					o.put(skey[0], m);
				}
				buildMap((HZHMap) m, skey[1], value);
			} else {
				o.put(key, value);
			}
		}

		/**
		 * Maps extend the prefix with their key, arrays with each element's index, and wrappers
		 * store their value's toString. Other ICoder kinds write nothing. For example, an array
		 * [a,b] under "hosts" yields hosts.0=a and hosts.1=b.
		 */
		private void buildOptions(Options ops, String pre, String key, ICoder value) {
			String newprefix;
			if (value instanceof HZHMap) {
				HZHMap l = (HZHMap) value;
				newprefix = pre + key + ".";
				l.keySet().forEach(new Consumer<String>() {
					@Override
					public void accept(String key2) {
						ICoder value2 = l.get(key2);
						buildOptions(ops, newprefix, key2, value2);
					}
				});
			} else if (value instanceof HZHArray) {
				List<ICoder> a = ((HZHArray) value).getValue();
				newprefix = pre + key + ".";
				for (int i = 0; i < a.size(); i++) {
					ICoder item = a.get(i);
					buildOptions(ops, newprefix, String.valueOf(i), item);
				}
			} else if (value instanceof HZHWrapper) {
				HZHWrapper<?> wrapper = (HZHWrapper<?>) value;
				ops.put(pre + key, wrapper.getValue().toString());
			}
		}

		/**
		 * Writes each leaf into ops, overwriting matching keys and leaving the rest. Nothing is
		 * written to disk here.
		 */
		public void save(Options ops) {
			HZHMap o = HZHUtils.toMap(this);
			o.keySet().forEach(new Consumer<String>() {
				@Override
				public void accept(String key) {
					ICoder value = o.get(key);
					buildOptions(ops, "", key, value);
				}
			});
		}
	}

}
