package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.Path;

/**
 * Ids of files in the block cache: the first 64 bits of the MD5 of the path without scheme and
 * authority, so a writer and later readers of one file find the same blocks.
 */
public class FileIds {

  @SneakyThrows
  public static long idOf(Path path) {
    byte[] digest = MessageDigest.getInstance("MD5").digest(
        Utils.pathToString(path).getBytes(StandardCharsets.UTF_8));
    long id = 0;
    // The first 8 digest bytes are taken big-endian. The & 0xff stops negative bytes from
    // sign-extending over the bits already shifted in.
    for (int i = 0; i < 8; i++) {
      id = (id << 8) | (digest[i] & 0xff);
    }
    return id;
  }
}
