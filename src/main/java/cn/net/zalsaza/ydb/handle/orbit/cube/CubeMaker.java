/*
 * Maps a data row to the set of grid cells around it. Each dimension has a cell width: a value is
 * snapped down to a multiple of that width and paired with the neighbouring multiples on both
 * sides. getCube returns every combination across the dimensions as Cube keys, and crossRecord
 * steps an offset array like an odometer to enumerate those combinations.
 */
package cn.net.zalsaza.ydb.handle.orbit.cube;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 获取给定的数据在该系列的立方体的描述
 */
public class CubeMaker implements Serializable {
    private static final long serialVersionUID = 1L;
    final int sz;
    final long cube_r[];

    @Override
    public String toString() {
        return "CubeDesc [sz=" + sz + ", cube_r=" + Arrays.toString(cube_r)
                + "]";
    }
    public static void main(String[] args) {
        CubeMaker cd=new CubeMaker(new Number[]{1,0,1});
        System.out.println(cd.getCube(new Number[]{3,6,9}));
    }

    public CubeMaker(Number[] cubeDesc_) {
        this.sz = cubeDesc_.length;
        cube_r = new long[sz];
        for (int i = 0; i < sz; i++) {
            this.cube_r[i] = cubeDesc_[i].longValue();
        }
    }

    public HashSet<Cube> getCube_long(long[] data_) {
        Number[] d = new Number[data_.length];
        for (int i=0;i<data_.length;i++) d[i]=data_[i];
        return getCube(d);
    }
    public static long STRING_TAG=10000000;

    /**
     * data_ must have at least sz entries. For example, widths {1,0,1} with data {3,6,9} give
     * {3,4,2}, {6} and {9,10,8}, so num is 9 and nine cubes come back. A negative width always
     * yields 0, and width 0 or STRING_TAG keeps the value exactly.
     */
    public HashSet<Cube> getCube(Number[] data_) {
        long[][] scalar_d = new long[sz][];
        int num = 1;
        for (int i = 0; i < sz; i++) {
            long dor = data_[i].longValue();
            long cr = cube_r[i];
            if (cr < 0L) {
                scalar_d[i] = new long[]{0L};
            } else if (cr == 0) {
                scalar_d[i] = new long[]{dor};
            } else if (cr == STRING_TAG) {// 绝对匹配的特殊场景
                scalar_d[i] = new long[]{dor};//简单处理
            } else {
                // Integer division truncates toward zero, so 12 with width 5 gives k=10 and cells
                // 10, 15 and 5, while -7 gives k=-5.
                long k = cr * (dor / cr);
                scalar_d[i] = new long[]{k, k + cr, k - cr};
            }
            num *= scalar_d[i].length;//组合数
        }
        int[] offset = new int[sz];

        HashSet<Cube> reValue = new HashSet<Cube>();

        for (int i = 0; i < num; i++) {
            long[] vlr = new long[sz];
            for (int j = 0; j < sz; j++) {
                vlr[j] = scalar_d[j][offset[j]];
            }
            reValue.add(new Cube(vlr));
            crossRecord(scalar_d, offset, scalar_d.length - 1);
        }
        return reValue;
    }

    /**
     * Advances the last dimension first and carries into earlier ones on overflow; dimension 0 is
     * never reset, but the caller stops after num steps.
     */
    private static void crossRecord(long[][] scalar_d, int[] offset, int id) {
        offset[id]++;

        if (offset[id] >= scalar_d[id].length) {
            if ((id > 0)) {// 精确到0, 跳出
                offset[id] = 0;// 复位
                crossRecord(scalar_d, offset, id - 1);
            }
        }
        return;
    }
}
