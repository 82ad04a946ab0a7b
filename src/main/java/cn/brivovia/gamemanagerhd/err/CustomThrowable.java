/*
 * A Throwable that carries a message and a cause, both passed straight to the superclass.
 */
package cn.brivovia.gamemanagerhd.err;

public class CustomThrowable extends Throwable {
    public CustomThrowable(String str, Throwable th) {
        super(str, th);
    }
}
