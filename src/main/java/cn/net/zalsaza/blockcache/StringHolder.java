/*
 * Holds a name together with column and type lists that start empty; with the no-argument
 * constructor the name stays null.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;

public class StringHolder {

  private String name;

  public StringHolder(String name) {
    super();
    this.name = name;
  }

  public StringHolder() {
  }

  private ArrayList<String> columns = new ArrayList<String>();

  private ArrayList<String> types = new ArrayList<String>();

}
