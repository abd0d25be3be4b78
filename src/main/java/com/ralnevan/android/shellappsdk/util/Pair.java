/*
 * Holds two public, mutable values and compares pairs by value, treating two nulls in the same
 * slot as equal, with a hash that agrees with that equality.
 */
package com.ralnevan.android.shellappsdk.util;

public class Pair<A, B> {

  public A first;
  public B second;

  public Pair(A a, B b) {
    first = a;
    second = b;
  }
  
  public A getFirst() {
    return first;
  }
  
  public B getSecond() {
    return second;
  }

  public String toString() {
    return "Pair[" + first + "," + second + "]";
  }

  private static boolean valuesEqual(Object value1, Object value2) {
    return (value1 == null && value2 == null) || (value1 != null && value1.equals(value2));
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof Pair) && valuesEqual(first, ((Pair<?, ?>) obj).first)
        && valuesEqual(second, ((Pair<?, ?>) obj).second);
  }

  @Override
  public int hashCode() {
    
    // Each null case adds its own offset, so if x hashes to 5, (null, x) gives 6 and (x, null)
    // gives 7; when both are set, hashes 3 and 5 give 3*17+5 = 56.
    if (first == null) {
      return second == null ? 0 : second.hashCode() + 1;
    } else if (second == null) {
      return first.hashCode() + 2;
    } else {
      return first.hashCode() * 17 + second.hashCode();
    }
    
  }
}
