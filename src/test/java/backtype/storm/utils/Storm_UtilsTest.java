/*
 * Checks how Storm_Utils reads configuration. With storm.home unset, both the storm settings and
 * the ydb settings come from the shipped files. With storm.home pointing at a folder that holds
 * conf/storm.yaml, that file replaces the shipped storm.yaml as a whole instead of being merged
 * with it, while readYdbConf still gives the shipped value.
 */
package backtype.storm.utils;

import static org.junit.Assert.assertEquals;

import backtype.storm.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Storm_UtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clearHome() {
    // Cleared after every test so that the override cannot leak into tests that expect the shipped
    // files.
    System.clearProperty("storm.home");
  }

  @Test
  public void shippedFilesPointAtThisMachine() {
    Map storm = Storm_Utils.readStormConfig();
    assertEquals(Arrays.asList("127.0.0.1"), storm.get(Config.STORM_ZOOKEEPER_SERVERS));
    assertEquals(2181, Storm_Utils.getInt(storm.get(Config.STORM_ZOOKEEPER_PORT)));
    assertEquals("/ydb", storm.get(Config.STORM_ZOOKEEPER_ROOT));
    assertEquals("run/ydb", Storm_Utils.readYdbConf().get("ydb.hdfs.path"));
  }

  @Test
  public void filesUnderStormHomeTakeThePlaceOfTheShippedOnes() throws Exception {
    File conf = tmp.newFolder("conf");
    FileOutputStream out = new FileOutputStream(new File(conf, "storm.yaml"));
    // The port is written as a quoted string, and getInt still gives 2999 from it.
    out.write("storm.zookeeper.port: \"2999\"\n".getBytes("UTF-8"));
    out.close();
    System.setProperty("storm.home", tmp.getRoot().getAbsolutePath());

    Map storm = Storm_Utils.readStormConfig();
    assertEquals(2999, Storm_Utils.getInt(storm.get(Config.STORM_ZOOKEEPER_PORT)));
    assertEquals(Arrays.asList("localhost"), storm.get(Config.STORM_ZOOKEEPER_SERVERS));
    assertEquals("run/ydb", Storm_Utils.readYdbConf().get("ydb.hdfs.path"));
  }
}
