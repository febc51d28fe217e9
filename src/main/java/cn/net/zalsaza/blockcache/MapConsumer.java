package cn.net.zalsaza.blockcache;

import java.util.Map;

public interface MapConsumer<K,V>
{
    void accept(Map<K,V> map);
}
