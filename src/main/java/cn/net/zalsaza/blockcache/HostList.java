/*
 * Holds worker host names and picks one of them at random.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.List;

public class HostList {

    List<String> hosts;

    public HostList() {
        hosts = new ArrayList<String>();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String splitOne = "";
        for (String host : hosts) {
            sb.append(splitOne).append(host);
            splitOne = ",";
        }
        return sb.toString();
    }

    public String pickHost() {
        int size = hosts.size();
        // With three hosts, a random 0.57 gives 17, and 17 % 3 picks index 2. An empty list makes
        // the modulo throw ArithmeticException.
        int shard = (int) (Math.random() * 10 * size);
        int index = shard % size;
        return hosts.get(index);
    }

}
