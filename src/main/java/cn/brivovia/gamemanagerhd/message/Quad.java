/*
 * Mutable four-value holder with public fields that the constructor fills and callers may
 * reassign.
 */
package cn.brivovia.gamemanagerhd.message;

public class Quad<T1, T2, T3, T4> {
    public T1 first;
    public T2 second;
    public T3 third;
    public T4 fourth;
    public Quad(T1 first, T2 second, T3 third, T4 fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
