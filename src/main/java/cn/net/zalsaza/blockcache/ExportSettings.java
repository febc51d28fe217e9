package cn.net.zalsaza.blockcache;

import org.json.JSONArray;

public class ExportSettings {

    boolean sqlFlag;
    String sqlKey;
    boolean pathFlag;
    String pathKey;

    public ExportSettings() {
    }

    public void setSql(String sqlKey, boolean sqlFlag) {
        this.sqlKey = sqlKey;
        this.sqlFlag = sqlFlag;
    }

    public void setPath(String pathKey, boolean pathFlag) {
        this.pathKey = pathKey;
        this.pathFlag = pathFlag;
    }

    public void writeTo(JSONArray params) {

    }
}
