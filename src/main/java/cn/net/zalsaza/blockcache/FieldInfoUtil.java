/*
 * Looks up a field's FieldInfo in a codec reader, returning null when the reader, its field infos
 * or the named field is absent.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.FieldInfo;

public class FieldInfoUtil {
  public static FieldInfo getFieldInfo(CodecReader codec, String fieldName)
  {
    if (codec==null){
      return null;
    }
    if(codec.getFieldInfos()==null){
      return null;
    }
    FieldInfo fieldInfo = codec.getFieldInfos().fieldInfo(fieldName);
    return fieldInfo;
  }
}
