package cn.net.zalsaza.blockcache;

/**
 * Callback that receives one key and its value per call.
 */
public interface EntryConsumer<K, V>
{
    void accept(K key, V value);
}
