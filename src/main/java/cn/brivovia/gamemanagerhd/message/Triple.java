/*
 * Mutable three-value holder whose public fields the constructor fills and callers may reassign.
 */
package cn.brivovia.gamemanagerhd.message;

public class Triple<T1, T2, T3> {
    public T1 first;
    public T2 second;
    public T3 third;
    public Triple(T1 first, T2 second, T3 third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
