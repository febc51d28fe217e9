/*
 * Holds several orbits, split on ';' from one string, and applies match and merger to each of
 * them; terminate reports the smallest number of still-open segments across the orbits.
 */
package cn.net.zalsaza.ydb.handle.orbit.cube;

import cn.net.zalsaza.ydb.utils.StringUtils;

import java.io.Serializable;

public class OrbitPathList implements Serializable {
    private static final long serialVersionUID = 1L;
    private OrbitPath[] orbit_path_list;

    public OrbitPathList(String v) {
        String[] vorbit = StringUtils.splitWorker(v, ';'); //每一条轨道轨道
        orbit_path_list=new OrbitPath[vorbit.length];
        for (int i=0;i<vorbit.length;i++){
            orbit_path_list[i]=new OrbitPath(vorbit[i]);
        }
    }

    public void match(Number[] m) {
        for (OrbitPath t:orbit_path_list){
            t.match(m);
        }
    }

    /**
     * Orbits are paired by index, so both lists are expected to come from the same orbit string.
     */
    public void merger(OrbitPathList data) {
        for (int i=0;i<data.orbit_path_list.length;i++){
            orbit_path_list[i].merger(data.orbit_path_list[i]);
        }
    }

    /**
     * Returns 0 as soon as any orbit has matched all its segments; with no orbits the result stays
     * Integer.MAX_VALUE.
     */
    public long  terminate() {
        //剩下
        long done=Integer.MAX_VALUE;
        for (int i=0;i<orbit_path_list.length;i++){
            done=Math.min(orbit_path_list[i].pointlistLeft.size(),done);
        }
        return done;
    }
}
