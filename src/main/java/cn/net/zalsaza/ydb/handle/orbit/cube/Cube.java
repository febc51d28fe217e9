/*
 * Wraps a long array as a value key: equality and hash code follow the array's contents, so two
 * Cube instances with the same coordinates collapse into one entry in a HashSet or HashMap.
 */
package cn.net.zalsaza.ydb.handle.orbit.cube;

import java.io.Serializable;
import java.util.Arrays;

public class  Cube implements Serializable {
    private static final long serialVersionUID = 1L;
    long[] cube;

    @Override
    public String toString() {
        return "" +
                Arrays.toString(cube) + ""
                ;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(cube);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Cube other = (Cube) obj;
        if (!Arrays.equals(cube, other.cube))
            return false;
        return true;
    }

    /**
     * Stores the given array itself, not a copy, so changing that array after the Cube is in a
     * hash set would change its hash code.
     */
    public Cube(long[] cube) {
        super();
        this.cube = cube;
    }


}
