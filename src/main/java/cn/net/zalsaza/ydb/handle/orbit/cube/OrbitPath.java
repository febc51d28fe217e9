/*
 * Holds one orbit made of target segments and tracks which targets are still unmatched. The
 * constructor parses each '|' segment into per-field point lists and widths and builds one
 * CubeMaker per segment. It also indexes every neighbouring cell of every point combination in
 * cube2Point, pointing back to the segment text. match expands an incoming row with each CubeMaker
 * and removes any segment whose cell it hits from pointlistLeft, and merger also removes segments
 * another instance has matched. pointlist keeps every segment.
 */
package cn.net.zalsaza.ydb.handle.orbit.cube;

import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.CRC32;

/**
 * 待检查的row
 */
public class OrbitPath implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Reset before each update, so each value is the CRC32 of one string's bytes in the platform
     * default charset.
     */
    CRC32 crc32 = new CRC32();

    // 第一步构造
    public CubeMaker[] cube_maker_list;

    /**
     *
     *  ;分割多个轨道
     *  | 分割不同目标
     */
    public OrbitPath(String oribit_list_) {
        // cube2Point, pointlist and pointlistLeft are initialized before this body runs, even
        // though they are declared further down. A segment such as 12^30:5,abc:10000000 has two
        // fields: points 12 and 30 with width 5, and text abc, which is hashed because its width
        // equals STRING_TAG.
        String[] t_cubemaker_ = StringUtils.splitWorker(oribit_list_, '|');
        cube_maker_list = new CubeMaker[t_cubemaker_.length];
        for (int i = 0; i < t_cubemaker_.length; i++) {
            String s = t_cubemaker_[i];
            String[] ss = StringUtils.splitWorker(s, ',');
            Number[][] cross_point=new Number[ss.length][];
            Number[] cross_cube=new Number[ss.length];

            for (int j = 0; j < ss.length; j++) {//逐字段
                String[] kv = ss[j].split(":");
                String[] m = StringUtils.splitWorker(kv[0], '^');
                Number[] vs = new Number[m.length];
                // The width is parsed as a double and later read with longValue, so a fractional
                // width is truncated.
                cross_cube[j]=Utils.parseDouble(kv[1]);//cube

                for (int z = 0; z < m.length; z++) {  //点集合
                    if ( cross_cube[j].longValue() == CubeMaker.STRING_TAG) {
                        crc32.reset();
                        String t=String.valueOf(m[z]);
                        crc32.update(t.getBytes());
                        vs[z]=crc32.getValue();
                    }else {
                        vs[z]=Utils.parseLong(m[z]);
                    }
                }
                cross_point[j]=vs;

            }
            cube_maker_list[i] = new CubeMaker(cross_cube);
            pointlistLeft.add(s);
            pointlist.add(s);
            // Each point combination is widened by the segment's CubeMaker, so point 12 with width
            // 5 registers cells 10, 15 and 5 for this segment.
            HashSet<Cube> v=getCross(cross_point);
            for (Cube t:v){
                for (Cube p:cube_maker_list[i].getCube_long(t.cube)){
                    HashSet<String> hashpoint= this.cube2Point.get(p);
                    if (null==hashpoint) {
                        hashpoint=new HashSet<String>();
                        this.cube2Point.put(p,hashpoint);
                    }
                    hashpoint.add(s);
                }

            }
        }
    }
    /**
     * 对各维度的取值集合做笛卡尔积
     *
     * @param cross_   每一维的取值集合
     * @return 所有组合构成的Cube集合
     */
    public static HashSet<Cube> getCross(Number[][] cross_) {

        int num = 1;
        for (int i=0;i<cross_.length;i++) {
            num *=cross_[i].length;
        }
        int[] offset = new int[cross_.length];

        HashSet<Cube> reValue = new HashSet<Cube>();

        for (int i = 0; i < num; i++) {
            long[] vlr = new long[cross_.length];
            for (int j = 0; j < cross_.length; j++) {
                vlr[j] = cross_[j][offset[j]].longValue();
            }
            reValue.add(new Cube(vlr));
            crossRecord(cross_, offset, cross_.length - 1);
        }
        return reValue;
    }

    private  static void crossRecord(Number[][] scalar_d, int[] offset, int id) {
        offset[id]++;

        if (offset[id] >= scalar_d[id].length) {
            if ((id > 0)) {// 精确到0, 跳出
                offset[id] = 0;// 复位
                crossRecord(scalar_d, offset, id - 1);
            }
        }
        return;
    }
    @Override
    public String toString() {
        return "cube_maker_list="+ Arrays.toString(cube_maker_list)+"\n"+
        ", cube2Point=" + cube2Point +
                ", \npointlist=" + pointlist +
                "\n, pointlistLeft=" + pointlistLeft +"\n"
                ;
    }

    //两步维护
    public HashMap<Cube, HashSet<String>> cube2Point = new HashMap<Cube, HashSet<String>>(); //有变化才修改
    // 配置步骤维护
    public HashSet<String> pointlist = new HashSet<String>();
    // 查询步骤维护
    public HashSet<String> pointlistLeft = new HashSet<String>(); //每次匹配都要修改

    // 合并其他table
    public void merger(OrbitPath t_) {
        // Removes the segments t_ has matched, that is t_.pointlist minus t_.pointlistLeft; with
        // nothing left open there is nothing to remove.
        if ((pointlistLeft.size()<=0)) return;
        //查询步骤维护 pointlistLeft - (pointlist -pointlistLeft)
        HashSet<String> hs = new HashSet<String>();
        hs.addAll(t_.pointlist);
        hs.removeAll(t_.pointlistLeft);
        pointlistLeft.removeAll(hs);
    }

    // 触发匹配
    public void match(Number[] data_) {
        // Row values must use the constructor's encoding, so text fields need the same CRC32
        // value. A row value of 14 at width 5 gives cell 10, which hits the segment registered
        // from point 12.
        if ((pointlistLeft.size()<=0)) return;
        for (CubeMaker cb : cube_maker_list) {
            for (Cube c : cb.getCube(data_)) {
                HashSet<String> hs= cube2Point.get(c);
                if (hs != null) {
                    for (String hs_ : hs) {
                        pointlistLeft.remove(hs_);
                    }
                }
            }
        }
    }

}
