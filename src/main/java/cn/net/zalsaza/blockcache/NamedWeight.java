/*
 * Pairs a string name with a double weight, both set at construction.
 */
package cn.net.zalsaza.blockcache;

public class NamedWeight {
  public NamedWeight(String name, double weight) {
    this.name = name;
    this.weight = weight;
  }
  String name;
  double weight;
}
