/*
 * Reads the ydb and storm yaml settings, with storm.yaml laid over built-in ZooKeeper defaults. It
 * also offers small helpers: int parsing of numbers or numeric strings, a rough row size, Java
 * serialization round trips, and FileStatus modification-time access and ordering. readConfigFile
 * is the single loader behind both configs.
 */
package backtype.storm.utils;

import backtype.storm.Config;

import cn.net.zalsaza.blockcache.AscModTimeFileComparator;
import cn.net.zalsaza.blockcache.DescModTimeFileComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Config, serialization and size helpers. The yaml files are read from ${storm.home}/conf when the
 * storm.home property names a directory that holds them, else from the class path.
 */
public class Storm_Utils {
    private static Logger LOG = Logger.getLogger("Storm_Utils");

    public static final String YDB_CONF_FILE = "ydb_site.yaml";
    public static final String STORM_CONF_FILE = "storm.yaml";

    /**
     * The ydb site settings; an empty map when there is no ydb_site.yaml.
     */
    public static Map readYdbConf() {
        return readConfigFile(YDB_CONF_FILE);
    }

    /**
     * The cluster defaults overlaid with storm.yaml.
     */
    public static Map readStormConfig() {
        Map ret = new HashMap();
        ret.put(Config.STORM_ZOOKEEPER_SERVERS, new ArrayList<String>(Arrays.asList("localhost")));
        ret.put(Config.STORM_ZOOKEEPER_PORT, 2181);
        ret.put(Config.STORM_ZOOKEEPER_ROOT, "/ydb");
        ret.put(Config.STORM_ZOOKEEPER_SESSION_TIMEOUT, 20000);
        ret.put(Config.STORM_ZOOKEEPER_CONNECTION_TIMEOUT, 15000);
        // Applied after the defaults so any key in storm.yaml wins and absent keys keep their
        // default; a file setting only the port to 2182 still yields servers [localhost].
        ret.putAll(readConfigFile(STORM_CONF_FILE));
        return ret;
    }

    private static Map readConfigFile(String name) {
        String home = System.getProperty("storm.home");
        // With storm.home unset there is no file to try, so the class path is used.
        File file = home == null ? null : new File(new File(home, "conf"), name);
        InputStream in = null;
        try {
            // isFile is false for a missing path or a directory, which also falls back to the
            // class path.
            if (file != null && file.isFile()) {
                in = new FileInputStream(file);
                LOG.info("read " + file.getAbsolutePath());
            } else {
                in = Storm_Utils.class.getClassLoader().getResourceAsStream(name);
                LOG.info("read " + name + " from the class path: " + (in != null));
            }
            if (in == null) {
                // Neither source found: readStormConfig then returns only the defaults,
                // readYdbConf an empty map.
                return new HashMap();
            }
            // Decoded as UTF-8; an empty document loads as null, and a top-level value that is not
            // a mapping fails the cast with ClassCastException.
            Object conf = new Yaml().load(new InputStreamReader(in, "UTF-8"));
            // Copied into a new HashMap, so callers get a mutable map.
            return conf == null ? new HashMap() : new HashMap((Map) conf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Close failures are ignored because the content has already been parsed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A number or a numeric string (values from a Spark or Hadoop conf are strings).
     */
    public static int getInt(Object o) {
        if (o instanceof Number) {
            // intValue truncates fractions, so 3.9 becomes 3.
            return ((Number) o).intValue();
        }
        if (o instanceof String) {
            // Surrounding spaces are allowed (" 42 " gives 42); "4.2" throws
            // NumberFormatException.
            return Integer.parseInt(((String) o).trim());
        }
        // null also ends here, since instanceof is false for it.
        throw new IllegalArgumentException("not an int: " + o);
    }

    /**
     * Rough byte size of a row, used to cut batches: two bytes per character of text, eight per
     * number, the length of a byte array, one for a null.
     */
    public static int sizeof(Object[] row) {
        // Example: {null, "ab", 7L, a 3-byte array} gives 1 + 4 + 8 + 3 = 16.
        int size = 0;
        for (Object o : row) {
            if (o == null) {
                size += 1;
            } else if (o instanceof byte[]) {
                size += ((byte[]) o).length;
            } else if (o instanceof Number || o instanceof Boolean) {
                size += 8;
            } else {
                // Any other object is measured through its String form.
                size += 2 * String.valueOf(o).length();
            }
        }
        return size;
    }

    public static byte[] newbyte(int len) {
        return new byte[len];
    }

    public static byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            // Closing before toByteArray flushes the object stream's buffered data into bos.
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object deserialize(byte[] b) {
        try {
            // The constructor reads the stream header, so a truncated or non-serialized array
            // throws IOException here, which is rethrown unchecked.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
            Object ret = ois.readObject();
            ois.close();
            return ret;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static long getModificationTime(FileStatus status) {
        return status.getModificationTime();
    }

    /** Oldest first. */
    public static Comparator<FileStatus> ComparatorFileStatusAsc() {
        return new AscModTimeFileComparator();
    }

    /** Newest first. */
    public static Comparator<FileStatus> ComparatorFileStatusDesc() {
        return new DescModTimeFileComparator();
    }
}
