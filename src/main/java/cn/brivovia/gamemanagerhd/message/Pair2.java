/*
 * Mutable two-value holder; the no-argument constructor leaves both fields null for later
 * assignment.
 */
package cn.brivovia.gamemanagerhd.message;

/**
 * 与java的Pair对象不同，这个Pair对象的first和second两个数据都是public的， 可以直接设值
 */
public class Pair2<T1, T2> {
    public T1 first;
    public T2 second;
    public Pair2(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }
    public Pair2() {
    }
}
